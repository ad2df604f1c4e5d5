/*
 * Binds the edit-task screen's widgets to a TaskModel: updateView copies the model into the
 * widgets, and setModelFromUI copies the widgets back into the model. The deadline is picked with
 * a calendar-type date picker and held as that date at 00:00 UTC. The reminder combines a day
 * offset from the deadline, chosen in a spinner, with a time of day from a TimePickerDialog. Every
 * edit calls checkButtonEnable, which writes the UI into the model and compares it with the
 * original, and then setButtonEnable turns the save action on or off. That comparison only runs
 * once setTaskModel, setOriginalModel and setTaskListsCursor have all been called.
 */
package com.almero.app.beta.todo.task;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TaskModel;
import com.almero.app.beta.todo.TaskUtils;
import com.almero.app.beta.todo.picker.CalendarTypeDatePicker;
import com.almero.app.beta.todo.picker.CalendarTypeDatePickerDialog;
import com.almero.app.beta.todo.settings.PreferenceUtils;

import java.util.TimeZone;

public class EditTaskView {
    private static final String TAG = "EditTaskView";
    private static final boolean DEBUG = false;
    
    /**
     * Supplies the context for dialogs, inflation, preferences, the content resolver and the
     * 12/24-hour setting.
     */
    private Activity mActivity;
    /**
     * Model being edited; setModelFromUI overwrites it on every change check, so it always mirrors
     * the UI.
     */
    private TaskModel mModel;
    /**
     * Snapshot compared against mModel; it must be a separate object from mModel or every
     * comparison would report no change.
     */
    private TaskModel mOriginalModel = null;
    /**
     * Task-list rows: column 1 is the list id, 3 the account name, 4 the account type, as read in
     * setModelFromUI.
     */
    private Cursor mTaskListsCursor;
    private EditText mTitleEditText;
    private EditText mMemoEditText;
    private Spinner mTaskListsSpinner;
    private ScrollView mScrollView;
    private TextView mLoadingMessage;
    private Button mNoDeadlineButton;
    /**
     * Static, so it is shared by every instance and readable by the static getters below; each
     * constructor resets it to null. When set it is a UTC Time at midnight of the chosen date.
     */
    private static Time mDeadlineTime;
    /**
     * Full local reminder date and time, or null for no reminder.
     */
    private Time mReminderTime;
    private LinearLayout mDeadlineItemContainer;
    private Button mNoReminderButton;
    private Spinner mReminderDateSpinner;
    /**
     * Reminder time of day (hour and minute only), kept apart from mReminderTime so it survives
     * changes of the spinner offset.
     */
    private Time mTempOnlyTime;
    private ArrayAdapter mReminderAdapter;
    /**
     * Priority written to the model: 1 when the importance switch is on, 0 otherwise.
     */
    private int mImportanceValue;
    private Switch mImportanceSwitch;
    private View mView;
    /**
     * Set while a date or time dialog is showing and cleared on dismiss, so repeated taps cannot
     * open a second dialog.
     */
    private boolean mDialogOpenFlag;
    
    /**
     * Views must exist in v under the ids used here; a missing one leaves its field null and fails
     * at the first use.
     */
    public EditTaskView(Activity activity, View v) {
        mActivity = activity;
        mView = v;
        mLoadingMessage = (TextView) v.findViewById(R.id.loading_message);
        mScrollView = (ScrollView) v.findViewById(R.id.scroll_view);
        mTaskListsSpinner = (Spinner) v.findViewById(R.id.task_lists_spinner);
        mScrollView.setVisibility(View.VISIBLE);
        mLoadingMessage.setVisibility(View.GONE);
        mTitleEditText = (EditText) v.findViewById(R.id.title);
        mMemoEditText = (EditText) v.findViewById(R.id.memo);
        // Clears the static deadline so a value left by an earlier screen does not leak into this
        // one.
        mDeadlineTime = null;
        mNoDeadlineButton = (Button)v.findViewById(R.id.no_deadline_button);
        mDeadlineItemContainer = (LinearLayout) v.findViewById(R.id.deadline_item_container);
        mReminderTime = null;
        mNoReminderButton = (Button)v.findViewById(R.id.no_reminder_button);
        // Both buttons get the same Time, set to now: the deadline listener reads its date, and
        // the reminder listener overwrites its hour and minute.
        Time tempTime = new Time(TimeZone.getDefault().getID());
        tempTime.set(System.currentTimeMillis());
        mNoDeadlineButton.setOnClickListener(new DeadlineButtonClickListener(tempTime));
        mNoReminderButton.setOnClickListener(new ReminderButtonClickListener(tempTime));
        mImportanceValue = 0;
        mImportanceSwitch = (Switch)v.findViewById(R.id.importance_check_switch);
        mImportanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if(isChecked){
                    mImportanceValue = 1;
                }else{
                    mImportanceValue = 0;
                }
                // A toggle counts as an edit, so the save button state is recomputed.
                setButtonEnable( checkButtonEnable() );
            }
        });
        mTitleEditText.requestFocus();
        
        // Sets up the reminder spinner now; it stays disabled until a deadline exists.
        setReminderTask(v);
    }
    
    /**
     * Year of the deadline, or of today when none is set.
     */
    public static int getDeadLineYear() {
        if(mDeadlineTime != null) {
            return mDeadlineTime.year;
        } else {
            Time tempTime = new Time();
            tempTime.set(System.currentTimeMillis());
            return tempTime.year;
        }
    }
    
    /**
     * Returns a 1-based month, since Time.month is 0-based; for example, a March deadline gives 3.
     */
    public static int getDeadLineMonth() {
        if(mDeadlineTime != null) {
            return mDeadlineTime.month + 1;
        } else {
            Time tempTime = new Time();
            tempTime.set(System.currentTimeMillis());
            return tempTime.month + 1;
        }
    }
    
    /**
     * Day of the month of the deadline, or of today when none is set.
     */
    public static int getDeadLineDay() {
        if(mDeadlineTime != null) {
            return mDeadlineTime.monthDay;
        } else {
            Time tempTime = new Time();
            tempTime.set(System.currentTimeMillis());
            return tempTime.monthDay;
        }
    }
    
    /**
     * Builds the reminder-offset spinner; its listener turns a position into an absolute reminder
     * time.
     */
    public void setReminderTask(View v) {
        mReminderDateSpinner = (Spinner) v.findViewById(R.id.reminder_date_spinner);
        mReminderDateSpinner.setEnabled(false);
        mReminderAdapter = ArrayAdapter.createFromResource(mActivity, R.array.reminder_spinner_list, R.layout.edit_reminder_spinner_item);
        mReminderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mReminderDateSpinner.setAdapter(mReminderAdapter);
        mReminderDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Selections made with no deadline are ignored, because every offset is measured
                // from the deadline date.
                if(mDeadlineTime != null) {
                    // A local-zone Time takes the UTC deadline's year, month and day, so the
                    // reminder fires on that calendar date in the user's zone.
                    Time deadlineTime = new Time();
                    Time tempTime = new Time();
                    tempTime.set(System.currentTimeMillis());
                    deadlineTime.year = mDeadlineTime.year;
                    deadlineTime.month = mDeadlineTime.month;
                    deadlineTime.monthDay = mDeadlineTime.monthDay;
                    
                    // The first time through with no remembered time of day, the default is now
                    // rounded up: 14:10 becomes 14:30, 14:45 becomes 15:00, and 23:40 becomes
                    // 00:00 on the same date, since only the hour wraps.
                    if(mTempOnlyTime == null) {
                        // Round the current time up to the next half hour
                        mTempOnlyTime = new Time();
                        if(tempTime.minute == 0) {
                            mTempOnlyTime.hour = tempTime.hour;
                            mTempOnlyTime.minute = 0;
                        } else if (tempTime.minute <= 30) {
                            mTempOnlyTime.hour = tempTime.hour;
                            mTempOnlyTime.minute = 30;
                        } else {
                            if(tempTime.hour + 1 == 24){
                                mTempOnlyTime.hour = 0;
                            }else{
                                mTempOnlyTime.hour = tempTime.hour + 1;
                            }
                            mTempOnlyTime.minute = 0;
                        }
                        int flags = DateUtils.FORMAT_SHOW_TIME;
                        if(DateFormat.is24HourFormat(mActivity)) {
                            flags |= DateUtils.FORMAT_24HOUR;
                        }
                        String timeText = DateUtils.formatDateTime(mActivity, mTempOnlyTime.normalize(true), flags);
                        // Shows the default time on the reminder button even while the button may
                        // be disabled.
                        mNoReminderButton.setText(timeText);
                    }
                    
                    deadlineTime.hour = mTempOnlyTime.hour;
                    deadlineTime.minute = mTempOnlyTime.minute;
                    
                    // This is the deadline date at the reminder time of day. Cases 2 to 4 subtract
                    // 1 day, 2 days or 7 days from it.
                    long insertTime = deadlineTime.normalize(true);
                    // Cases 2 to 4 call set() on an existing object, so one is created when there
                    // is none.
                    if (mReminderTime == null) {
                        mReminderTime = new Time();
                    }
                    // Spinner items: none, on the day, 1 day, 2 days, 1 week before the deadline
                    switch (position) {
                        case 0 :
                            mReminderTime = null;
                            mNoReminderButton.setEnabled(false);
                            break;
                        case 1 :
                            // Position 1 reuses deadlineTime itself, so later hour and minute
                            // edits change this object directly.
                            mReminderTime = deadlineTime;
                            mNoReminderButton.setEnabled(true);
                            break;
                        case 2 :
                            // Example: a deadline on the 10th with 09:30 chosen gives the 9th at
                            // 09:30 here, the 8th for case 3 and the 3rd for case 4.
                            mReminderTime.set(insertTime - DateUtils.DAY_IN_MILLIS);
                            mNoReminderButton.setEnabled(true);
                            break;
                        case 3 :
                            mReminderTime.set(insertTime - 2 * DateUtils.DAY_IN_MILLIS);
                            mNoReminderButton.setEnabled(true);
                            break;
                        case 4 :
                            mReminderTime.set(insertTime - DateUtils.WEEK_IN_MILLIS);
                            mNoReminderButton.setEnabled(true);
                            break;
                    }
                    // Any reminder change may change the model, so the save state is recomputed.
                    setButtonEnable( checkButtonEnable() );
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
    
    /**
     * The second argument is not used by the shown code.
     */
    public void setTaskListsCursor(Cursor cursor, boolean allowToCreateNewList) {
        mTaskListsCursor = cursor;
        int selectPosition = 0;
        // An existing task selects its own list; a new task selects the list remembered in
        // preferences.
        if (mModel != null) {
            if (mModel.getListId() != null && !mModel.getListId().trim().equals("")) {
                int i = 0;
                // Rewinds before scanning, because the cursor may have been moved earlier; if no
                // row matches, position 0 stays.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    if (mModel.getListId().equals(cursor.getString(1))) {
                        selectPosition = i;
                        break;
                    }
                    i++;
                }
            }
        }else{
            selectPosition = getCurrentTaskListPosition(cursor);
        }
        // The adapter holds the same cursor that setModelFromUI later reads at the selected
        // position.
        TaskListsAdapter adapter = new TaskListsAdapter(mActivity, cursor);
        mTaskListsSpinner.setAdapter(adapter);
        mTaskListsSpinner.setSelection(selectPosition);
        mTaskListsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                setButtonEnable( checkButtonEnable() );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    
    /**
     * Returns -1 for an empty cursor and 0 when nothing matches; otherwise it returns the row
     * index of the current list id.
     */
    private int getCurrentTaskListPosition(Cursor cursor) {
        int selectPosition = 0;
        if(cursor.getCount() > 0) {
            String defaultList = PreferenceUtils.getSharedPreference(mActivity, "dbdefaultlistid", null);
            // With no current list saved, the default list id is used instead.
            String currentList = PreferenceUtils.getSharedPreference(mActivity, "currentlistid", defaultList);
            if(currentList != null) {
                // The all-tasks view is not a real list, so a new task falls back to the default
                // list.
                if(currentList.equals("view_all_task")) {
                    currentList = defaultList;
                }
                int i = 0;
                cursor.moveToPosition(-1);
                while(cursor.moveToNext()) {
                    if(currentList.equals(cursor.getString(1))) {
                        selectPosition = i;
                        break;
                    }
                    i++;
                }
            } else {
                selectPosition = 0;
            }
        } else {
            selectPosition = -1;
        }
        return selectPosition;
    }

    /**
     * Always returns true; callers use it both to save and, through checkButtonEnable, to compare
     * with the original.
     */
    public boolean setModelFromUI() {
        if (mModel == null) {
            mModel = new TaskModel();
        }
        mModel.setTitle(mTitleEditText.getText().toString());
        int selectedItemPos = mTaskListsSpinner.getSelectedItemPosition();
        boolean movedToPos = false;
        try {
            // With nothing selected the position is -1 and moveToPosition returns false, so the
            // list, id and account fields keep their old values; the catch absorbs errors such as
            // a closed cursor.
            movedToPos = mTaskListsCursor.moveToPosition(selectedItemPos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (movedToPos) {
            String taskListID = mTaskListsCursor.getString(1);
            mModel.setListId(taskListID);
            // A new task gets a local id the first time a list is known; the id is built from that
            // list's id and kept after that.
            if(mModel.getId() == null){
                mModel.setId(TaskUtils.getInstance().db_makeLocalTaskId(mActivity.getContentResolver(), taskListID));
            }
            String accountType = mTaskListsCursor.getString(4);
            mModel.setAccountType(accountType);
            String accountName = mTaskListsCursor.getString(3);
            mModel.setAccountName(accountName);
        }
        // A blank or whitespace-only memo is stored as null, not as an empty string.
        if(mMemoEditText.getText() != null) {
            if(mMemoEditText.getText().toString().trim().equals("")) {
                mModel.setNotes(null);
            } else {
                mModel.setNotes(mMemoEditText.getText().toString());
            }
        }
        if(mDeadlineTime == null) {
            // -1 marks no deadline, the same value updateView checks for.
            mModel.setDue(-1L);
        } else {
            // Stores the UTC-midnight millis of the deadline date.
            mModel.setDue(mDeadlineTime.normalize(true));
        }
        if(mReminderTime == null) {
            // No reminder is stored as -1 with state 2.
            mModel.setAlarmMinutes(-1L);
            mModel.setAlarmState(2);
        } else {
            // Seconds are zeroed on both sides so the compare works at minute precision: a
            // reminder for the current minute still counts as pending.
            mReminderTime.second = 0;
            int state = 0;
            long reminderTime = mReminderTime.normalize(true);
            Time tempTime = new Time();
            tempTime.set(System.currentTimeMillis());
            tempTime.second = 0;
            long currentTime = tempTime.normalize(true);
            // A reminder in the past is stored as already fired
            if( reminderTime < currentTime ) {
                state = 2;
            } else {
                state = 0;
            }
            mModel.setAlarmMinutes(reminderTime);
            mModel.setAlarmState(state);
        }
        // Written every time, so a switch toggle alone makes the model differ from the original.
        mModel.setPriority(mImportanceValue);
        return true;
    }
    
    /**
     * Does nothing when no model is set; blank title and notes leave their fields untouched, and
     * the cursor is put at the end of any text that is set.
     */
    public void updateView() {
        if(mModel != null){
            if(mModel.getTitle() != null ) {
                if(!mModel.getTitle().trim().equals("")) {
                    mTitleEditText.setText(mModel.getTitle());
                    mTitleEditText.setSelection(mModel.getTitle().length());
                }
            }
            if(mModel.getNotes() != null){
                if(!mModel.getNotes().trim().equals("")) {
                    mMemoEditText.setText(mModel.getNotes());
                    mMemoEditText.setSelection(mModel.getNotes().length());
                }
            }
            // -1 means no deadline, so the no-deadline button stays visible and the reminder
            // controls keep their disabled state.
            if(mModel.getDue() != -1) {
                // The deadline is stored as its date at 00:00 UTC, as the picker sets it.
                mDeadlineTime = new Time(Time.TIMEZONE_UTC);
                mDeadlineTime.set(mModel.getDue());
                // FORMAT_UTC formats the stored UTC date as is; without it, zones west of UTC
                // would show the previous day.
                int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_UTC;
                String deadlineDateText = DateUtils.formatDateTime(mActivity, mDeadlineTime.normalize(true), flags);
                mNoDeadlineButton.setVisibility(View.GONE);
                LinearLayout deadlineReminderItem = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.edit_task_deadline_item, null);
                Button deadlineDateButton = (Button) deadlineReminderItem.findViewById(R.id.deadline_date_button);
                deadlineDateButton.setText(deadlineDateText);
                deadlineDateButton.setEllipsize(TextUtils.TruncateAt.END);
                deadlineDateButton.setSingleLine();
                deadlineDateButton.setOnClickListener(new DeadlineButtonClickListener(mDeadlineTime));
                ImageButton deadLineRemoveButton = (ImageButton) deadlineReminderItem.findViewById(R.id.deadline_remove_button);
                deadLineRemoveButton.setOnClickListener(new DeadLineRemoveButtonClickListener());
                // Clears any earlier deadline row so only one is ever shown.
                mDeadlineItemContainer.removeAllViews();
                mDeadlineItemContainer.addView(deadlineReminderItem);
                // A deadline makes the reminder controls usable.
                mReminderDateSpinner.setEnabled(true);
                mNoReminderButton.setEnabled(true);
            }
            // The stored value is an absolute local time in millis despite the getter's name; -1
            // means no reminder.
            if(mModel.getAlarmMinutes() != -1){
                mReminderTime = new Time();
                mReminderTime.set(mModel.getAlarmMinutes());
                int flags = DateUtils.FORMAT_SHOW_TIME;
                if(DateFormat.is24HourFormat(mActivity)) {
                    flags |= DateUtils.FORMAT_24HOUR;
                }
                String timeText = DateUtils.formatDateTime(mActivity, mReminderTime.normalize(true), flags);
                mNoReminderButton.setText(timeText);
                // Copies the reminder's hour and minute, so that when the spinner listener
                // rebuilds the reminder from the deadline date it keeps this time of day.
                mTempOnlyTime = new Time();
                mTempOnlyTime.set(System.currentTimeMillis());
                mTempOnlyTime.hour = mReminderTime.hour;
                mTempOnlyTime.minute = mReminderTime.minute;
                if(mDeadlineTime == null || mReminderTime == null) {
                    mReminderDateSpinner.setSelection(0);
                } else {
                    // Maps the stored gap back to a spinner position; a gap other than 0, 1, 2 or
                    // 7 days maps to position 0.
                    int spinPosition = getSpinDataIndexNumber(mDeadlineTime.normalize(true), mReminderTime.normalize(true));
                    mReminderDateSpinner.setSelection(spinPosition);
                }
            } else{
                mNoReminderButton.setEnabled(false);
                // Default reminder time: now rounded up to the next half hour
                mTempOnlyTime = new Time();
                mTempOnlyTime.set(System.currentTimeMillis());
                if(mTempOnlyTime.minute == 0) {
                    mTempOnlyTime.hour = mTempOnlyTime.hour;
                    mTempOnlyTime.minute = 0;
                } else if (mTempOnlyTime.minute <= 30) {
                    mTempOnlyTime.hour = mTempOnlyTime.hour;
                    mTempOnlyTime.minute = 30;
                } else {
                    if(mTempOnlyTime.hour + 1 == 24){
                        mTempOnlyTime.hour = 0;
                    }else{
                        mTempOnlyTime.hour = mTempOnlyTime.hour + 1;
                    }
                    mTempOnlyTime.minute = 0;
                }
                int flags = DateUtils.FORMAT_SHOW_TIME;
                if(DateFormat.is24HourFormat(mActivity)) {
                    flags |= DateUtils.FORMAT_24HOUR;
                }
                String timeText = DateUtils.formatDateTime(mActivity, mTempOnlyTime.normalize(true), flags);
                mNoReminderButton.setText(timeText);
            }
            
            // Priority 1 also sets mImportanceValue directly; any value other than 0 or 1 leaves
            // both the switch and the field as they were.
            if(mModel.getPriority() == 0) {
                mImportanceSwitch.setChecked(false);
            } else if (mModel.getPriority() == 1) {
                mImportanceValue = 1;
                mImportanceSwitch.setChecked(true);
            }
            // Replaces the constructor's listener with one that does the same thing.
            mImportanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                    if(isChecked){
                        mImportanceValue = 1;
                    }else{
                        mImportanceValue = 0;
                    }
                    setButtonEnable( checkButtonEnable() );
                }
            });
        }
    }
    
    /**
     * Maps a deadline and reminder back to a reminder spinner position by comparing their dates at
     * midnight. Example: due on the 10th with the alarm on the 8th gives a gap of 2 days, so
     * it returns 3. The same date gives 1, and any gap other than exactly 1, 2 or 7 days gives 0.
     */
    public int getSpinDataIndexNumber(long dueTime, long alarmTime) {
        int spinIndex = 1;
        // The deadline's UTC date, taken at local midnight like the reminder's date below.
        Time dueTimeTemp = new Time(Time.TIMEZONE_UTC);
        dueTimeTemp.set(dueTime);
        dueTimeTemp.timezone = Time.getCurrentTimezone();
        dueTimeTemp.hour = 0;
        dueTimeTemp.minute = 0;
        dueTimeTemp.second = 0;
        Time alarmTimeTemp = new Time();
        alarmTimeTemp.set(alarmTime);
        alarmTimeTemp.hour = 0;
        alarmTimeTemp.minute = 0;
        alarmTimeTemp.second = 0;
        long tempDueTime = dueTimeTemp.normalize(true);
        long tempAlarmTime = alarmTimeTemp.normalize(true);
        // The gaps are compared for exact millisecond equality, so only whole multiples of
        // DAY_IN_MILLIS match.
        if(tempDueTime != tempAlarmTime) {
            if(tempDueTime == tempAlarmTime + DateUtils.DAY_IN_MILLIS) {
                spinIndex = 2;
            } else if(tempDueTime == tempAlarmTime + 2 * DateUtils.DAY_IN_MILLIS) {
                spinIndex = 3;
            } else if(tempDueTime == tempAlarmTime + DateUtils.WEEK_IN_MILLIS) {
                spinIndex = 4;
            } else {
                spinIndex = 0;
            }
        } else {
            spinIndex = 1;
        }
        return spinIndex;
    }
    
    /**
     * Shows each task list by title and adds a label after the default list.
     */
    private static class TaskListsAdapter extends ResourceCursorAdapter {
        public TaskListsAdapter(Context context, Cursor c) {
            super(context, R.layout.task_lists_item, c);
            setDropDownViewResource(R.layout.task_lists_dropdown_item);
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks the title
            // or defaultlist column.
            int titleColumn = cursor.getColumnIndexOrThrow("title");
            int defaultColumn = cursor.getColumnIndexOrThrow("defaultlist");
            
            final TextView titleView = (TextView)view.findViewById(R.id.task_list_name);
            final int checkFlag = cursor.getInt(defaultColumn);
            if (titleView != null) {
                if (checkFlag == 1) {
                    titleView.setText(cursor.getString(titleColumn) + " " + context.getResources().getString(R.string.default_list_label));
                } else {
                    titleView.setText(cursor.getString(titleColumn));
                }
                titleView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Returns false, leaving the model untouched, until both a model and the list cursor are
     * present.
     */
    public boolean prepareForSave() {
        if (mModel == null || mTaskListsCursor == null) {
            return false;
        }
        return setModelFromUI();
    }
    
    public TaskModel getTaskModel() {
        return mModel;
    }
    
    public void setTaskModel(TaskModel model) {
        mModel = model;
    }
    
    /**
     * Opens the date picker at mTime's date; mTime is today for the no-deadline button and the
     * current deadline for a deadline row's button.
     */
    private class DeadlineButtonClickListener implements View.OnClickListener {
        private Time mTime;
        public DeadlineButtonClickListener(Time tempTime) {
            mTime = tempTime;
        }
        @Override
        public void onClick(View v) {
            // Ignores the tap while any date or time dialog is already showing.
            if(!mDialogOpenFlag){
                mDialogOpenFlag = true;
                DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mDialogOpenFlag = false;
                    } 
                };
                
                // Time.month is 0-based and is passed through unchanged, as are the year and day.
                CalendarTypeDatePickerDialog dpd = new CalendarTypeDatePickerDialog(mActivity, new DateListener_CalendarType(v), 
                        mTime.year, mTime.month, mTime.monthDay, false, false, false, false, null);
                dpd.setOnDismissListener(dismissListener);
                dpd.setCanceledOnTouchOutside(true);
                dpd.setCancelable(true);                
                
                dpd.show();
            }
        }
    }
    
    /**
     * Removes the deadline row, whose parent is the deadline container, and clears the reminder
     * too, since a reminder needs a deadline.
     */
    private class DeadLineRemoveButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            LinearLayout deadLineReminderItem = (LinearLayout) v.getParent();
            LinearLayout deadLineReminderItemContainer = (LinearLayout) deadLineReminderItem.getParent();
            
            deadLineReminderItemContainer.removeView(deadLineReminderItem);
            mNoDeadlineButton.setVisibility(View.VISIBLE);
            mDeadlineTime = null;
            mReminderTime = null;
            // Resets the spinner while the deadline is null, so its listener returns at once and
            // changes nothing.
            mReminderDateSpinner.setSelection(0);
            mReminderDateSpinner.setEnabled(false);
            mNoReminderButton.setEnabled(false);
            setButtonEnable( checkButtonEnable() );
        }
    }
    
    /**
     * Turns the date chosen in the picker into the UTC-midnight deadline and rebuilds the deadline
     * row.
     */
    private class DateListener_CalendarType implements CalendarTypeDatePickerDialog.OnDateSetListener2 {
        View mView;

        public DateListener_CalendarType(View view) {
            mView = view;
        }

        @Override
        public boolean onChangeCalendarToMyCalendar() {
            return false;
        }

        @Override
        public void onDateSet(CalendarTypeDatePicker view, int year, int month, int monthday, int lunarflag) {
            Log.e("DateListener_CalendarType", "onDateSet: " + year +" "+ month +" "+ monthday);
            Log.d(TAG, "onDateSet: " + year +" "+ month +" "+ monthday);
            Log.d(TAG, "onDateSet() called!!!");

            // A new Time has hour, minute and second at zero, so this is 00:00 UTC on the chosen
            // date; the month stays 0-based as given by the picker.
            Time modifyTime = new Time(Time.TIMEZONE_UTC);
            modifyTime.year = year;
            modifyTime.month = month;
            modifyTime.monthDay = monthday;
            
            mDeadlineTime = modifyTime;
            long timeMillis = mDeadlineTime.normalize(true);

            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_UTC;
            String deadlineDateText = DateUtils.formatDateTime(mActivity, timeMillis, flags);
            mNoDeadlineButton.setVisibility(View.GONE);
            LinearLayout deadlineReminderItem = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.edit_task_deadline_item, null);
            Button deadlineDateButton = (Button) deadlineReminderItem.findViewById(R.id.deadline_date_button);
            deadlineDateButton.setText(deadlineDateText);
            deadlineDateButton.setSingleLine();
            deadlineDateButton.setEllipsize(TextUtils.TruncateAt.END);
            // The new row's button reopens the picker at the chosen date.
            deadlineDateButton.setOnClickListener(new DeadlineButtonClickListener(mDeadlineTime));
            ImageButton deadLineRemoveButton = (ImageButton) deadlineReminderItem.findViewById(R.id.deadline_remove_button);
            deadLineRemoveButton.setOnClickListener(new DeadLineRemoveButtonClickListener());
            mDeadlineItemContainer.removeAllViews();
            mDeadlineItemContainer.addView(deadlineReminderItem);
            mReminderDateSpinner.setEnabled(true);
            // Picking a new date drops any reminder and resets the offset to none, so the user has
            // to choose it again.
            mReminderTime = null;
            mReminderDateSpinner.setSelection(0);
            mNoReminderButton.setEnabled(false);
            setButtonEnable( checkButtonEnable() );
        }
    }
    
    /**
     * Opens a time picker for the reminder time of day, starting from the reminder's time if one
     * is set and from the remembered or rounded default otherwise.
     */
    private class ReminderButtonClickListener implements View.OnClickListener {
        private Time mTime;
        private Time currentTime;
        public ReminderButtonClickListener(Time tempTime) {
            // This is the Time also given to the no-deadline button; only its hour and minute are
            // written here.
            mTime = tempTime;
            currentTime = new Time();
        }
        @Override
        public void onClick(View v) {
            currentTime.set(System.currentTimeMillis());
            if(!mDialogOpenFlag) {
                mDialogOpenFlag = true;
                if(mReminderTime == null) {
                    mTime.hour = mTempOnlyTime.hour;
                    mTime.minute = mTempOnlyTime.minute;
                } else {
                    mTime.hour = mReminderTime.hour;
                    mTime.minute = mReminderTime.minute;
                }
                // The last argument follows the device's 12/24-hour setting.
                TimePickerDialog tpd = new TimePickerDialog(mActivity, new ReminderTimeSetListener(mTime), mTime.hour, mTime.minute, DateFormat.is24HourFormat(mActivity));
                tpd.setCanceledOnTouchOutside(true);
                tpd.setCancelable(true);
                tpd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mDialogOpenFlag = false;
                    } 
                });

                tpd.show();
            }
        }
    }
    
    /**
     * Writes the chosen hour and minute into the reminder and into mTempOnlyTime, so a later
     * change of spinner offset keeps the chosen time of day.
     */
    private class ReminderTimeSetListener implements TimePickerDialog.OnTimeSetListener {
        private Time mTime;
        public ReminderTimeSetListener(Time time) {
            mTime = time;
        }
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Log.d(TAG, "onTimeSet() called!!!");
            mTime.hour = hourOfDay;
            mTime.minute = minute;
            // This listener relies on mReminderTime being set, which holds while a deadline and an
            // offset other than none are selected.
            mReminderTime.hour = mTime.hour;
            mReminderTime.minute = mTime.minute;
            mTempOnlyTime.hour = mTime.hour;
            mTempOnlyTime.minute = mTime.minute;
            int flags = DateUtils.FORMAT_SHOW_TIME;
            if(DateFormat.is24HourFormat(mActivity)) {
                flags |= DateUtils.FORMAT_24HOUR;
            }
            // normalize recomputes the millis from the edited fields before the reminder button's
            // label is formatted.
            String timeText = DateUtils.formatDateTime(mActivity, mReminderTime.normalize(true), flags);
            mNoReminderButton.setText(timeText);
            setButtonEnable( checkButtonEnable() );
        }
    }
    
    public void setOriginalModel( TaskModel model ) {
        mOriginalModel = model;
    }
    
    // Returns -1 while data is still loading, 0 if unchanged, 1 if the task was modified
    public int checkButtonEnable() {
        // As a side effect it rewrites mModel from the UI whenever all three inputs are present.
        int buttonEnableState = -1;
        if( mOriginalModel == null 
            || mTaskListsCursor == null
                || mModel == null ) {
            return buttonEnableState;
        } else {
            setModelFromUI();
            if( TaskModel.isEqualItem(mOriginalModel, mModel, false) ) {
                buttonEnableState = 0;
            } else {
                buttonEnableState = 1;
            }
        }
        return buttonEnableState;
    }
    
    public void setButtonEnable( int setButtonEnableState ) {
        // Returns -1 while loading, which leaves the save button as it is; any value other than 0
        // or 1 also changes nothing.
        if( setButtonEnableState == -1 ) {
            return;
        }
        if( mView == null ) {
            return;
        }
        View saveBtn = mView.findViewById(R.id.action_done);
        TextView saveText = (TextView) mView.findViewById(R.id.action_done_text);
        if( setButtonEnableState == 1 ) {
            saveBtn.setEnabled(true);
            saveText.setEnabled(true);
        } else if( setButtonEnableState == 0 ) {
            saveBtn.setEnabled(false);
            saveText.setEnabled(false);
        }
    }
}

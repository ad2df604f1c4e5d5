/*
 * Turns a list of TaskModel objects into the flat row list behind the main task ListView, and
 * renders and reacts to those rows. setTaskModels sorts the tasks into dated sections or priority
 * sections, storing header rows, task rows and placeholder rows in one ItemInfo list that getView
 * and the selection methods index by position. Two mode flags change the output: delete mode shows
 * selection boxes, and change-order mode shows drag handles and keeps empty sections visible. In
 * normal mode, toggling a row's checkbox writes the task's completion state through ASyncDbHelper.
 * In delete mode, selected task ids go into a map so the selection survives a rebuild.
 */
package com.almero.app.beta.todo.main;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.beta.todo.ASyncDbHelper;
import com.almero.app.beta.todo.Controller;
import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.RecycleUtils;
import com.almero.app.beta.todo.TaskModel;
import com.almero.app.beta.todo.TaskUtils;
import com.almero.app.beta.todo.alarm.AlarmNotification;
import com.almero.app.beta.todo.settings.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The adapter is its own checkbox listener. Each checkbox gets its row position as its view id,
 * and onCheckedChanged uses that id as an index into mItems.
 */
public class MainListAdapter extends BaseAdapter implements
        CompoundButton.OnCheckedChangeListener {

    private static final boolean DEBUG = false;
    private static final String TAG = "MainListAdapter";

    /**
     * Used for inflating layouts, reading resources and preferences, and for the database and
     * alarm helpers.
     */
    private Context mContext;
    /**
     * Delete mode swaps the completion checkbox for a selection checkbox and uses the plain int
     * colors instead of the color state lists.
     */
    private boolean mIsDeletedMode = false;
    /**
     * Change-order mode shows the drag handle in place of the checkbox and due views. On the next
     * setTaskModels it also forces every section header to appear, with a placeholder row when the
     * section is empty.
     */
    private boolean mIsChangedMode = false;

    /**
     * These four are loaded only in setTaskModels with a non-empty list, and getView compares
     * against them. They stay null until then, but with no rows getView is not called.
     */
    private String[] mListViewLabel;
    private String mListViewType;
    private String[] mListDueLabel;
    private String mListDueType;
    
    /**
     * Fixed colors applied in delete mode: importance or main title, subtitle, and the dimmed pair
     * for completed tasks.
     */
    int mListColor_importance;
    int mListColor_maintitle;
    int mListColor_subtitle;
    int mListColor_dim;
    int mListColor_subdim;
    
    /**
     * Color state lists used for rows in normal mode. They are applied over the layout's default
     * colors only for prioritized or completed tasks.
     */
    ColorStateList mImportantTextColorList;
    ColorStateList mCompletedTextColorList;
    ColorStateList mSubTextCompletedColorList;

    /**
     * The flat row list, in display order. A row is a header when isEnable and isNull are both
     * false, a placeholder when isNull is true, and otherwise a task.
     */
    List<ItemInfo> mItems = new ArrayList<ItemInfo>();
    /**
     * Maps task id to true for each selected task. Deselecting removes the key, so every value
     * stored is true.
     */
    HashMap<String, Boolean> selectedTaskMap = new HashMap<String, Boolean>();

    /**
     * Cleared in the constructor and handed to RecycleUtils by recycle.
     */
    ArrayList<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

    /**
     * One row of the list. Task rows carry model data. Header rows have a null taskid, dbId -1 and
     * a section labelType. Placeholder rows have an empty taskid and isNull set.
     */
    public class ItemInfo {
        public String taskid;
        /**
         * -1 for header and placeholder rows. For task rows it is the id whose alarm is cancelled
         * when the row's checkbox is clicked.
         */
        public int dbId = 0;
        public String title;
        public boolean isEnable;
        public boolean isSelected = false;
        /**
         * -1 means no due date. Dates are UTC midnights, so date formatting and day arithmetic use
         * UTC.
         */
        public long duedate;
        boolean completed;
        public String list;
        public String notes;
        /**
         * Whole days from today to the due date, or to the completion time when there is no due
         * date. A positive value means the date is still ahead.
         */
        public int d_day;
        public int priority = 0;
        /**
         * Marks an empty-section placeholder row, which getView renders with its own blank layout.
         */
        public boolean isNull = false;
        /**
         * Section id of a header row. sortDate uses 0 to 4 and sortPriority uses 11 to 13. Task
         * and placeholder rows keep -1.
         */
        public int labelType = -1;

        /**
         * Used for task rows, so isNull stays false and labelType stays -1.
         */
        ItemInfo(String taskid, int dbId, String title, boolean isEnbale,
                long due, boolean completed, String list, String notes,
                int d_day, int priority) {
            this.taskid = taskid;
            this.title = title;
            this.isEnable = isEnbale;
            this.duedate = due;
            this.completed = completed;
            this.list = list;
            this.d_day = d_day;
            this.notes = notes;
            this.priority = priority;
            this.dbId = dbId;
        }

        /**
         * Used for placeholder rows, which pass isNull true and leave labelType at -1.
         */
        ItemInfo(String taskid, int dbId, String title, boolean isEnbale,
                long due, boolean completed, String list, String notes,
                int d_day, int priority, boolean isNull) {
            this.taskid = taskid;
            this.title = title;
            this.isEnable = isEnbale;
            this.duedate = due;
            this.completed = completed;
            this.list = list;
            this.d_day = d_day;
            this.notes = notes;
            this.priority = priority;
            this.isNull = isNull;
            this.dbId = dbId;
        }

        /**
         * Used for header rows, which pass isNull false and a section labelType.
         */
        ItemInfo(String taskid, int dbId, String title, boolean isEnbale,
                long due, boolean completed, String list, String notes,
                int d_day, int priority, boolean isNull, int labelType) {
            this.taskid = taskid;
            this.title = title;
            this.isEnable = isEnbale;
            this.duedate = due;
            this.completed = completed;
            this.list = list;
            this.d_day = d_day;
            this.notes = notes;
            this.priority = priority;
            this.isNull = isNull;
            this.labelType = labelType;
            this.dbId = dbId;
        }
    }

    /**
     * Resolves all row colors once, up front, so getView does not fetch them for every row.
     */
    public MainListAdapter(Context context) {
        this.mContext = context;

        mRecycleList.clear();
        mListColor_importance = context.getResources().getColor(R.color.list_text_importance);
        mListColor_maintitle = context.getResources().getColor(R.color.list_text_maintitle);
        mListColor_subtitle = context.getResources().getColor(R.color.list_text_subtitle);
        mListColor_dim = context.getResources().getColor(R.color.list_text_dim);
        mListColor_subdim = context.getResources().getColor(R.color.list_text_subdim);
        
        // These are loaded with getColorStateList from drawable resource ids. Text then changes
        // color with the row's pressed or selected state.
        mImportantTextColorList = context.getResources().getColorStateList(R.drawable.mainlist_text_selector_important);
        mCompletedTextColorList = context.getResources().getColorStateList(R.drawable.mainlist_text_selector_completed);
        mSubTextCompletedColorList = context.getResources().getColorStateList(R.drawable.mainlist_subtext_selector_completed);
    }

    @Override
    public int getCount() {
        if (mItems == null) {
            return 0;
        } else {
            return mItems.size();
        }
    }
    
    /**
     * Counts only task rows. Headers and placeholders both have isEnable false, so a list with one
     * header and one placeholder counts 0.
     */
    public int getTotalItemCount() {
        int count = 0;
        for(ItemInfo listinfo : mItems) {
            if(listinfo.isEnable)
                count++;
        }
        return count;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // This tells the ListView that some rows are not clickable, so it checks isEnabled for
        // each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {

        // An out-of-range or -1 position reports disabled instead of throwing. Otherwise only task
        // rows are enabled.
        if (mItems == null || mItems.size() == 0
                || mItems.size() <= position || position == -1)
            return false;

        return mItems.get(position).isEnable;
    }

    /*
     * No Data Space
     */
    public boolean isNoDataSpace(int position) {
        // A position at or past the end returns false. A negative position is not guarded and
        // would throw from mItems.get.
        if (position < getCount()) {
            if (mItems.get(position) != null) {
                return mItems.get(position).isNull;
            }
        }

        return false;
    }

    /**
     * Finds the header of the section that holds a row, for use while reordering.
     */
    public int findFocusCategoryForChangeOrder(int position) {
        int posVal = position;

        // Walks upward past task and placeholder rows until it reaches a header. For rows [Today
        // header, task, task, Tomorrow header, placeholder], position 4 returns 3 and position 2
        // returns 0. If no header lies above, it returns -1. The position must be below the row
        // count.
        while (mItems.get(posVal).isEnable || mItems.get(posVal).isNull) {
            posVal--;

            if (posVal < 0) {
                posVal = -1;
                break;
            }
        }

        return posVal;

    }

    @Override
    public Object getItem(int position) {
        Object object = null;

        // An invalid position throws inside get. The exception is swallowed, so callers receive
        // null and must check for it.
        try {
            object = mItems.get(position);
        } catch (Exception e) {
            
        }

        return object;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever setTaskModels rebuilds the rows.
        return position;
    }

    /**
     * Inflates a fresh layout for every call and does not reuse convertView. Placeholder rows get
     * a blank layout, headers get the header layout, and task rows get the full row layout.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewGroup layout;

        if (isNoDataSpace(position)) {
            layout = (ViewGroup) LayoutInflater.from(mContext).inflate(
                    R.layout.mainlist_item3, parent, false);
            return layout;
        }

        // A null or empty title is replaced with the no-title string before any branch uses it.
        String title = mItems.get(position).title;
        if (title == null || title.length() == 0) {
            title = mContext.getResources().getString(R.string.notitle);
        }
        long duedate = mItems.get(position).duedate;
        String list = mItems.get(position).list;
        String notes = mItems.get(position).notes;
        int d_day = mItems.get(position).d_day;
        boolean completed = mItems.get(position).completed;
        boolean isSelected = mItems.get(position).isSelected;
        int priority = mItems.get(position).priority;

        // Deadlines and the section days are dates at 00:00 UTC.
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_UTC;
        // The start and end are both duedate, so this formats a single day. For headers and tasks
        // without a due date (-1), the result is computed but never shown.
        String date = DateUtils.formatDateRange(mContext, duedate, duedate,
                flags);

        // Header row. Only the Today and Tomorrow headers store a real day, so only they show a
        // date. The other headers store -1.
        if (mItems.get(position).isEnable == false) {
            layout = (ViewGroup) LayoutInflater.from(mContext).inflate(
                    R.layout.mainlist_item1, parent, false);

            TextView textView = (TextView) layout.findViewById(R.id.title);
            textView.setText(title);

            // Using -1 as the no-date marker keeps the date view at its layout default for the
            // Upcoming, Overdue and Completed headers.
            if (duedate != -1l) {
                textView = (TextView) layout.findViewById(R.id.date);
                textView.setText(date);
            }
        } else {
            layout = (ViewGroup) LayoutInflater.from(mContext).inflate(
                    R.layout.mainlist_item2, parent, false);

            TextView textView = (TextView) layout.findViewById(R.id.title);
            TextView subTextView = (TextView) layout.findViewById(R.id.list);

            if (title != null) {
                textView.setText(title);
            } else {
                textView.setText(mContext.getResources().getString(
                        R.string.notitle));
            }

            // The current list id is read on every getView call. When it is unset or
            // "view_all_task", the list name is shown as the subtitle.
            SharedPreferences defaultMainActivitySharedPrefs = PreferenceUtils
                    .getSharedPreferences(mContext);
            String taskListId = defaultMainActivitySharedPrefs.getString(
                    "currentlistid", null);

            // In the first view type, the subtitle shows the task's list name, but only in the
            // all-tasks view and only if the name is not blank. In the second view type, it shows
            // non-blank notes. With any other preference value, the subtitle keeps its layout
            // default.
            if (TextUtils.equals(mListViewType, mListViewLabel[0])) {
                if (taskListId == null || TextUtils.equals(taskListId, "view_all_task")) {
                    if (list != null) {
                        if (list.trim().length() > 0) {
                            subTextView.setVisibility(View.VISIBLE);
                            subTextView.setText(list);
                        } else {
                            subTextView.setVisibility(View.GONE);
                        }
                    } else {
                        subTextView.setVisibility(View.GONE);
                    }
                } else {
                    subTextView.setVisibility(View.GONE);
                }
            } else if (TextUtils.equals(mListViewType, mListViewLabel[1])) {
                if (notes != null) {
                    if (notes.trim().length() > 0) {
                        subTextView.setVisibility(View.VISIBLE);
                        subTextView.setText(notes);
                    } else {
                        subTextView.setVisibility(View.GONE);
                    }
                } else {
                    subTextView.setVisibility(View.GONE);
                }
            }

            // Normal mode. Any nonzero priority gets the important colors. The completed colors
            // are set after that, so a completed task with a priority shows as completed.
            if (!mIsDeletedMode) {
                if (priority != 0) {
                    textView.setTextColor(mImportantTextColorList);
                }

                if (completed) {
                    textView.setTextColor(mCompletedTextColorList);
                    subTextView.setTextColor(mSubTextCompletedColorList);
                }

                // From here, textView refers to the d-day badge, not the title.
                textView = (TextView) layout.findViewById(R.id.d_day);
                TextView dateView = (TextView) layout.findViewById(R.id.date);

                // Due views are changed only for open tasks with a due date. For others they keep
                // the layout defaults. So the d_day of a dateless task, which comes from its
                // completion time, is never shown here.
                if (!completed && duedate != -1l) {
                    if (TextUtils.equals(mListDueType, mListDueLabel[0])) {
                        dateView.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);

                        // d_day counts days until the due date. With today on the 14th, a due date
                        // of the 16th gives 2 and shows "D-2". A due date of the 12th gives -2,
                        // and Math.abs turns that into "D+2".
                        if (d_day == 0) {
                            textView.setBackgroundDrawable(mContext
                                    .getResources().getDrawable(
                                            R.drawable.d_day));
                            textView.setText("D-day");
                        } else if (d_day > 0) {
                            textView.setBackgroundDrawable(mContext
                                    .getResources().getDrawable(
                                            R.drawable.d_minus));
                            textView.setText("D-" + d_day);
                        } else {
                            textView.setBackgroundDrawable(mContext
                                    .getResources().getDrawable(
                                            R.drawable.d_plus));
                            int dVal = Math.abs(d_day);
                            textView.setText("D+" + dVal);
                        }
                    } else if (TextUtils.equals(mListDueType, mListDueLabel[1])) {
                        textView.setVisibility(View.GONE);
                        dateView.setVisibility(View.VISIBLE);
                        dateView.setText(date);
                    }
                }

                // Each row's checkbox gets the row position as its id. That makes the position the
                // link between the view and mItems in onCheckedChanged, so it is only valid until
                // the next rebuild.
                CheckBox cb = (CheckBox) layout.findViewById(R.id.completed);
                ImageView iv = (ImageView) layout
                        .findViewById(R.id.change_order);

                cb.setId(position);
                cb.setOnCheckedChangeListener(this);
                final int mPosition = position;
                // A click on a CompoundButton toggles it, which runs onCheckedChanged, and then
                // runs this listener. As a result, the task's alarm is cancelled on every user
                // click, whether the box is being checked or unchecked.
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlarmNotification.getInstance(mContext).cancel(mItems.get(mPosition).dbId);
                    }
                });

                // This runs after the listener is attached, so it can call onCheckedChanged. That
                // call writes nothing, because the stored completed flag already matches the
                // checked state.
                if (completed)
                    cb.setChecked(true);
                else
                    cb.setChecked(false);

                CheckBox cbtemp = (CheckBox) layout.findViewById(R.id.selected);
                FrameLayout flayout = (FrameLayout) layout
                        .findViewById(R.id.checkbox_layout);

                // In normal mode the selection checkbox and its frame are always hidden.
                cbtemp.setVisibility(View.GONE);
                flayout.setVisibility(View.GONE);

                // Change-order mode hides the checkbox, the due date and the d-day badge, and
                // shows the drag handle.
                if (mIsChangedMode) {
                    cb.setVisibility(View.GONE);
                    iv.setVisibility(View.VISIBLE);
                    dateView.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                } else {

                    cb.setVisibility(View.VISIBLE);
                    iv.setVisibility(View.GONE);
                }
            } else {

                // Delete mode uses the fixed int colors. The completed dim colors are set last, so
                // they win over the importance color.
                if (priority != 0) {
                    textView.setTextColor(mListColor_importance);
                } else {
                    textView.setTextColor(mListColor_maintitle);
                }

                if (completed) {
                    textView.setTextColor(mListColor_dim);
                    subTextView.setTextColor(mListColor_subdim);
                } else {
                    subTextView.setTextColor(mListColor_subtitle);
                }

                // In delete mode the completion checkbox and both due views are hidden, leaving
                // only the selection checkbox.
                CheckBox cb = (CheckBox) layout.findViewById(R.id.completed);
                cb.setVisibility(View.GONE);

                textView = (TextView) layout.findViewById(R.id.d_day);
                TextView dateView = (TextView) layout.findViewById(R.id.date);

                textView.setVisibility(View.GONE);
                dateView.setVisibility(View.GONE);

                CheckBox ckbox = (CheckBox) layout.findViewById(R.id.selected);

                FrameLayout flayout = (FrameLayout) layout
                        .findViewById(R.id.checkbox_layout);

                ckbox.setVisibility(View.VISIBLE);
                flayout.setVisibility(View.VISIBLE);

                // The selection checkbox uses the same position-as-id link, so onCheckedChanged
                // updates isSelected for this row.
                ckbox.setId(position);
                ckbox.setOnCheckedChangeListener(this);

                // After a user click has changed the selection in onCheckedChanged, the list is
                // refreshed and event 32 is sent to the Controller.
                ckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyDataSetChanged();
                        Controller.getInstance().sendEvent(this, 32L);
                    }
                });

                // This reapplies the stored selection, which may restore a value kept in
                // selectedTaskMap across a rebuild.
                if (isSelected)
                    ckbox.setChecked(true);
                else
                    ckbox.setChecked(false);
            }
        }

        return layout;
    }

    /**
     * Rebuilds every row from scratch, so positions, view ids and ItemInfo objects from before
     * this call no longer apply. Null or empty input leaves the list empty, tells the list so and
     * returns.
     */
    public void setTaskModels(List<TaskModel> taskModels) {

        // The old rows are dropped before the check, so an empty or null input leaves an empty
        // list.
        mItems.clear();
        if (taskModels == null || taskModels.size() == 0) {
            notifyDataSetChanged();
            return;
        }

        Resources I18N = mContext.getResources();
        // The view-type and due-type labels and the chosen values are read here, so getView sees
        // preference changes only after the next setTaskModels call.
        mListViewLabel = mContext.getResources().getStringArray(
                R.array.preferences_viewtype_values);
        mListViewType = PreferenceUtils.getSharedPreferences(mContext)
                .getString("preferences_viewtype",
                        I18N.getString(R.string.preferences_viewtype_default));

        mListDueLabel = mContext.getResources().getStringArray(
                R.array.preferences_duetype_values);
        mListDueType = PreferenceUtils.getSharedPreferences(mContext)
                .getString("preferences_duetype",
                        I18N.getString(R.string.preferences_duetype_default));

        // A main list view type of 1 groups rows as priority, to-do and completed. Any other value
        // groups them by date.
        if (PreferenceUtils.getMainListViewType(mContext) == 1) {
            sortPriority(taskModels);
        } else {
            sortDate(taskModels);
        }

        // Both sort methods build new ItemInfo objects with isSelected false. In delete mode,
        // selection is restored from selectedTaskMap by task id, so it survives a reload of the
        // rows.
        if (mIsDeletedMode) {
            for (ItemInfo listinfo : mItems) {
                if (selectedTaskMap.containsKey(listinfo.taskid)) {
                    listinfo.isSelected = selectedTaskMap.get(listinfo.taskid);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Removes every model from the given list while reading it, so the caller's list is empty
     * afterwards. This requires a list whose iterator supports remove.
     */
    private void sortDate(List<TaskModel> taskModels) {
        long now = System.currentTimeMillis();
        Time nowTime = new Time();
        nowTime.set(now);

        // Local midnight of the current date, reinterpreted as UTC. If the local date is the 14th,
        // today is the 14th 00:00 UTC, tomorrow is the 15th and nextday is the 16th. This matches
        // due dates stored as UTC midnights.
        nowTime.hour = 0;
        nowTime.minute = 0;
        nowTime.second = 0;
        nowTime.timezone = "UTC";

        long today = nowTime.normalize(true);
        long tomorrow = today + DateUtils.DAY_IN_MILLIS;
        long nextday = tomorrow + DateUtils.DAY_IN_MILLIS;

        List<ItemInfo> previousItems = new ArrayList<ItemInfo>();
        List<ItemInfo> todayItems = new ArrayList<ItemInfo>();
        List<ItemInfo> tomorrowItems = new ArrayList<ItemInfo>();
        List<ItemInfo> upComingItems = new ArrayList<ItemInfo>();
        List<ItemInfo> completedItems = new ArrayList<ItemInfo>();

        previousItems.clear();
        todayItems.clear();
        tomorrowItems.clear();
        upComingItems.clear();
        completedItems.clear();

        Map<String, String> listMap = TaskUtils.getInstance().getListNames(
                mContext);

        for (Iterator<TaskModel> i = taskModels.iterator(); i.hasNext();) {
            TaskModel taskModel = i.next();
            long duedate = taskModel.getDue();

            boolean completed = false;
            if (TextUtils.equals(taskModel.getStatus(), "completed")) {
                completed = true;
            }
            long completedAt = taskModel.getCompleted();
            String listKey = taskModel.getListId();
            String list;

            // A list id missing from the name map leaves the list name null, so getView hides the
            // subtitle.
            if (listMap.containsKey(listKey)) {
                list = listMap.get(listKey);
            } else {
                list = null;
            }

            String id = taskModel.getId();
            String title = taskModel.getTitle();
            String notes = taskModel.getNotes();
            int priority = taskModel.getPriority();
            int taskdbId = Integer.valueOf(taskModel.getDbId());

            // Division by DAY_IN_MILLIS truncates toward zero. A due date three days past today
            // gives 3. A completion time 30 hours before today gives -1, not -2.
            int d_day = 0;
            if (duedate == -1l) {
                d_day = (int) ((completedAt - today) / DateUtils.DAY_IN_MILLIS);
            } else {
                d_day = (int) ((duedate - today) / DateUtils.DAY_IN_MILLIS);
            }

            ItemInfo listinfo = new ItemInfo(id, taskdbId, title, true, duedate,
                    completed, list, notes, d_day, priority);

            // Completed tasks all go to one section whatever their date. Open tasks with no due
            // date go under Today. The ranges are half-open: a due date of the 15th at 00:00
            // counts as tomorrow, and a due date of the 16th or later counts as upcoming.
            if (completed) {
                completedItems.add(listinfo);
            } else {
                if (duedate == -1l) {
                    todayItems.add(listinfo);
                } else if (duedate < today) {
                    previousItems.add(listinfo);
                } else if ((duedate >= today) && (duedate < tomorrow)) {
                    todayItems.add(listinfo);
                } else if ((duedate >= tomorrow) && (duedate < nextday)) {
                    tomorrowItems.add(listinfo);
                } else if (duedate >= nextday) {
                    upComingItems.add(listinfo);
                }
            }
            // Each model is removed from the input list as soon as its row is built.
            i.remove();
        }

        // A section header is added only when the section has tasks, or always in change-order
        // mode. In change-order mode an empty section gets one placeholder, so the section still
        // shows in the list. Today and Tomorrow headers store their day, so getView can show the
        // date.
        if (0 != todayItems.size() || mIsChangedMode) {
            mItems.add(new ItemInfo(null, -1, mContext.getResources().getString(
                    R.string.today), false, today, false, null, null, 0, 0,
                    false, 0));

            if (0 == todayItems.size()) {
                todayItems
                        .add(new ItemInfo("", -1, "", false, 0l, false, "", "",
                                0, 0, true));
            }
            mItems.addAll(todayItems);
        }

        // The Tomorrow section follows Today. It keeps the input order and gets labelType 1.
        if (0 != tomorrowItems.size() || mIsChangedMode) {
            mItems.add(new ItemInfo(null, -1, mContext.getResources().getString(
                    R.string.tomorrow), false, tomorrow, false, null, null, 0,
                    0, false, 1));

            if (0 == tomorrowItems.size()) {
                tomorrowItems.add(new ItemInfo("", -1, "", false, 0l, false,
                        "", "", 0, 0, true));
            }
            mItems.addAll(tomorrowItems);
        }

        if (0 != upComingItems.size() || mIsChangedMode) {
            // Upcoming and overdue tasks are shown in ascending due-date order. Today and
            // tomorrow keep their input order.
            Collections.sort(upComingItems, new Comparator<ItemInfo>() {
                @Override
                public int compare(ItemInfo lhs, ItemInfo rhs) {
                    return (lhs.duedate > rhs.duedate) ? 1
                            : (lhs.duedate < rhs.duedate) ? -1 : 0;
                }
            });

            // This header and the ones after it store -1 as duedate, so getView shows no date on
            // them.
            mItems.add(new ItemInfo(null, -1, mContext.getResources().getString(
                    R.string.nextday), false, -1l, false, null, null, 0, 0,
                    false, 2));

            if (0 == upComingItems.size()) {
                upComingItems.add(new ItemInfo("", -1, "", false, 0l, false, "",
                        "", 0, 0, true));
            }
            mItems.addAll(upComingItems);
        }

        // Overdue tasks come after upcoming ones. They are sorted oldest due date first.
        if (0 != previousItems.size() || mIsChangedMode) {
            Collections.sort(previousItems, new Comparator<ItemInfo>() {
                @Override
                public int compare(ItemInfo lhs, ItemInfo rhs) {
                    return (lhs.duedate > rhs.duedate) ? 1
                            : (lhs.duedate < rhs.duedate) ? -1 : 0;
                }
            });

            mItems.add(new ItemInfo(null, -1, mContext.getResources().getString(
                    R.string.preday), false, -1l, false, null, null, 0, 0,
                    false, 3));

            if (0 == previousItems.size()) {
                previousItems.add(new ItemInfo("", -1, "", false, 0l, false,
                        "", "", 0, 0, true));
            }
            mItems.addAll(previousItems);
        }

        // Completed tasks go last, in input order, under labelType 4.
        if (0 != completedItems.size() || mIsChangedMode) {

            mItems.add(new ItemInfo(null, -1, mContext.getResources().getString(
                    R.string.completed), false, -1l, false, null, null, 0, 0,
                    false, 4));

            if (0 == completedItems.size()) {
                completedItems.add(new ItemInfo("", -1, "", false, 0l, false,
                        "", "", 0, 0, true));
            }
            mItems.addAll(completedItems);
        }
    }

    /**
     * Also empties the caller's list through i.remove(). It builds three sections: prioritized
     * open tasks, other open tasks, and completed tasks. Each section holds due-today-or-later
     * rows sorted by date, then dateless rows, then overdue rows in input order.
     */
    private void sortPriority(List<TaskModel> taskModels) {
        long now = System.currentTimeMillis();
        Time nowTime = new Time();
        nowTime.set(now);

        nowTime.hour = 0;
        nowTime.minute = 0;
        nowTime.second = 0;
        nowTime.timezone = "UTC";

        // This is the same UTC-midnight value of the local date used by sortDate. Here only the
        // today boundary is needed.
        long today = nowTime.normalize(true);

        List<ItemInfo> pr_priorityItems = new ArrayList<ItemInfo>();
        List<ItemInfo> pr_previousItems = new ArrayList<ItemInfo>();
        List<ItemInfo> pr_noduedateItems = new ArrayList<ItemInfo>();
        List<ItemInfo> pr_todayItems = new ArrayList<ItemInfo>();

        List<ItemInfo> todoPriorityItems = new ArrayList<ItemInfo>();
        List<ItemInfo> todoPreviousItems = new ArrayList<ItemInfo>();
        List<ItemInfo> todoNoDueDateItems = new ArrayList<ItemInfo>();
        List<ItemInfo> todoTodayItems = new ArrayList<ItemInfo>();

        List<ItemInfo> completedPriorityItems = new ArrayList<ItemInfo>();
        List<ItemInfo> completedPreviousItems = new ArrayList<ItemInfo>();
        List<ItemInfo> completedNoDuedateItems = new ArrayList<ItemInfo>();
        List<ItemInfo> completedTodayItems = new ArrayList<ItemInfo>();

        pr_priorityItems.clear();
        pr_previousItems.clear();
        pr_noduedateItems.clear();
        pr_todayItems.clear();

        todoPriorityItems.clear();
        todoPreviousItems.clear();
        todoNoDueDateItems.clear();
        todoTodayItems.clear();

        completedPriorityItems.clear();
        completedPreviousItems.clear();
        todoNoDueDateItems.clear();
        todoTodayItems.clear();

        Map<String, String> listMap = TaskUtils.getInstance().getListNames(
                mContext);

        for (Iterator<TaskModel> i = taskModels.iterator(); i.hasNext();) {
            TaskModel taskModel = i.next();
            long duedate = taskModel.getDue();

            boolean completed = false;
            if (TextUtils.equals(taskModel.getStatus(), "completed")) {
                completed = true;
            }
            long completedAt = taskModel.getCompleted();
            String listKey = taskModel.getListId();
            String list;

            if (listMap.containsKey(listKey))
                list = listMap.get(listKey);
            else
                list = null;

            String id = taskModel.getId();
            String title = taskModel.getTitle();
            String notes = taskModel.getNotes();
            int priority = taskModel.getPriority();
            int taskdbId = Integer.valueOf(taskModel.getDbId());

            // Uses the same truncating day count as sortDate. In getView the badge still appears
            // only for open tasks with a due date.
            int d_day = 0;
            if (duedate == -1l) {
                d_day = (int) ((completedAt - today) / DateUtils.DAY_IN_MILLIS);
            } else {
                d_day = (int) ((duedate - today) / DateUtils.DAY_IN_MILLIS);
            }

            ItemInfo listinfo = new ItemInfo(id, taskdbId, title, true, duedate,
                    completed, list, notes, d_day, priority);

            // Any due date at or after today (the local date, read as UTC midnight like due dates)
            // counts as "today", including future days.

            if (completed) {
                if (duedate == -1l) {
                    completedNoDuedateItems.add(listinfo);
                } else if (duedate >= today) {
                    completedTodayItems.add(listinfo);
                } else if (duedate < today) {
                    completedPreviousItems.add(listinfo);
                }

            } else if (priority > 0) {
                // The checks run in order: priority > 0 applies only to open tasks, and a
                // completed task goes to the completed section whatever its priority.
                if (duedate == -1l) {
                    pr_noduedateItems.add(listinfo);
                } else if (duedate >= today) {
                    pr_todayItems.add(listinfo);
                } else if (duedate < today) {
                    pr_previousItems.add(listinfo);
                }
            } else {
                if (duedate == -1l) {
                    todoNoDueDateItems.add(listinfo);
                } else if (duedate >= today) {
                    todoTodayItems.add(listinfo);
                } else if (duedate < today) {
                    todoPreviousItems.add(listinfo);
                }
            }

            i.remove();
        }

        // Items without a due date (0) sort after those with one
        Comparator<ItemInfo> dateCompare = new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo lhs, ItemInfo rhs) {
                int dateOrderResult = 1;
                if ((lhs.duedate == 0) & (rhs.duedate != 0))
                    dateOrderResult = 1;
                else if (lhs.duedate != 0 && rhs.duedate == 0)
                    dateOrderResult = -1;
                else if (lhs.duedate < rhs.duedate)
                    dateOrderResult = -1;
                else if (lhs.duedate == rhs.duedate)
                    dateOrderResult = 0;
                else
                    dateOrderResult = 1;

                return dateOrderResult;
            }
        };

        // The prioritized section is built as: dated rows sorted ascending, then dateless rows,
        // then overdue rows.
        if (0 != pr_todayItems.size()) {
            Collections.sort(pr_todayItems, dateCompare);
            pr_priorityItems.addAll(pr_todayItems);
        }

        if (0 != pr_noduedateItems.size()) {
            pr_priorityItems.addAll(pr_noduedateItems);
        }

        if (0 != pr_previousItems.size()) {
            pr_priorityItems.addAll(pr_previousItems);
        }

        // The header appears when the section has rows or in change-order mode. An empty section
        // gets one placeholder, as in sortDate. The priority section uses labelType 12.
        if (0 != pr_priorityItems.size() || mIsChangedMode) {

            mItems.add(new ItemInfo(null, -1, mContext.getResources().getString(
                    R.string.priority), false, today, false, null, null, 0, 0,
                    false, 12));

            if (0 == pr_priorityItems.size()) {
                pr_priorityItems.add(new ItemInfo("", -1, "", false, 0l, false,
                        "", "", 0, 0, true));
            }
            mItems.addAll(pr_priorityItems);
        }

        // Open tasks without priority get the same three-part order and labelType 11.
        if (0 != todoTodayItems.size()) {
            Collections.sort(todoTodayItems, dateCompare);
            todoPriorityItems.addAll(todoTodayItems);
        }

        if (0 != todoNoDueDateItems.size()) {
            todoPriorityItems.addAll(todoNoDueDateItems);
        }

        if (0 != todoPreviousItems.size()) {
            todoPriorityItems.addAll(todoPreviousItems);
        }

        // The to-do header stores today as its duedate, so getView shows a date on it. The
        // completed header stores -1 and shows none.
        if (0 != todoPriorityItems.size() || mIsChangedMode) {

            mItems.add(new ItemInfo(null, -1, mContext.getResources().getString(
                    R.string.todo), false, today, false, null, null, 0, 0,
                    false, 11));

            if (0 == todoPriorityItems.size()) {
                todoPriorityItems.add(new ItemInfo("", -1, "", false, 0l, false,
                        "", "", 0, 0, true));
            }
            mItems.addAll(todoPriorityItems);
        }

        if (0 != completedTodayItems.size()) {
            Collections.sort(completedTodayItems, dateCompare);
            completedPriorityItems.addAll(completedTodayItems);
        }

        if (0 != completedNoDuedateItems.size()) {
            completedPriorityItems.addAll(completedNoDuedateItems);
        }

        if (0 != completedPreviousItems.size()) {
            completedPriorityItems.addAll(completedPreviousItems);
        }

        // Completed tasks follow the same three-part order under labelType 13.
        if (0 != completedPriorityItems.size() || mIsChangedMode) {

            mItems.add(new ItemInfo(null, -1, mContext.getResources().getString(
                    R.string.completed), false, -1l, false, null, null, 0, 0,
                    false, 13));

            if (0 == completedPriorityItems.size()) {
                completedPriorityItems.add(new ItemInfo("", -1, "", false, 0l,
                        false, "", "", 0, 0, true));
            }
            mItems.addAll(completedPriorityItems);
        }
    }

    public void recycle() {
        RecycleUtils.recursiveRecycle(mRecycleList);
    }

    /**
     * The button's view id is the row position that getView assigned, so this is valid only for
     * views from the current rows.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // In delete mode, a change to a selection checkbox updates the row, updates the selection
        // map, refreshes the list and sends event 32 to the Controller.
        if (mIsDeletedMode) {
            mItems.get(buttonView.getId()).isSelected = isChecked;

            setSelectedMaps(mItems.get(buttonView.getId()));

            notifyDataSetChanged();
            Controller.getInstance().sendEvent(this, 32L);
        } else {
            // The database is written only on a real change. Checking an open task stores the
            // current time and the "completed" status. Unchecking a completed task stores 0 and
            // "needsAction". Reapplying the same state writes nothing. The rows update only when
            // the caller passes new models to setTaskModels.
            String id = mItems.get(buttonView.getId()).taskid;

            ContentValues value = new ContentValues();

            if (!mItems.get(buttonView.getId()).completed && isChecked) {
                value.put("completed", System.currentTimeMillis());
                value.put("status", "completed");

                new ASyncDbHelper(mContext, null).doUpdateTask(id, value);
            } else if (mItems.get(buttonView.getId()).completed && !isChecked) {
                value.put("completed", 0);
                value.put("status", "needsAction");

                new ASyncDbHelper(mContext, null).doUpdateTask(id, value);
            }
        }
    }

    /**
     * Entering or leaving delete mode clears every selection flag and the id map, so a later
     * rebuild restores no old selection.
     */
    public void setDeleteMode(boolean isdeletemode) {

        for (ItemInfo listinfo : mItems) {
            listinfo.isSelected = false;
        }

        mIsDeletedMode = isdeletemode;
        selectedTaskMap.clear();

        notifyDataSetChanged();
    }

    public boolean getDeleteMode() {
        return mIsDeletedMode;
    }

    /**
     * Callers pass the row position. In normal mode, the row's task id is sent with event 1024. In
     * delete mode, the row's selection is toggled, recorded in the map, and event 32 is sent.
     */
    public void clicked(int position) {
        if (!mIsDeletedMode) {
            Controller.getInstance().sendEvent(this, 1024L, mContext,
                    mItems.get(position).taskid);
        } else {
            mItems.get(position).isSelected = !mItems.get(position).isSelected;

            setSelectedMaps(mItems.get(position));

            Controller.getInstance().sendEvent(this, 32L);
        }
        notifyDataSetChanged();
    }

    /**
     * Header and placeholder rows are never completed, so only real task ids are collected, in row
     * order.
     */
    public String[] getCompletedTasksId() {
        ArrayList<String> id = new ArrayList<String>();
        id.clear();
        for (ItemInfo listinfo : mItems) {
            if (listinfo.completed) {
                id.add(listinfo.taskid);
            }
        }

        return id.toArray(new String[id.size()]);
    }

    /**
     * Collects the taskid of each row with isSelected set, in row order. With no selection it
     * returns an empty array.
     */
    public String[] getSeledtedTasksId() {
        ArrayList<String> id = new ArrayList<String>();
        id.clear();
        for (ItemInfo listinfo : mItems) {
            if (listinfo.isSelected) {
                id.add(listinfo.taskid);
            }
        }

        return id.toArray(new String[id.size()]);
    }

    /**
     * Sets every task row to the given value and skips headers and placeholders. Unlike
     * setItemSelected, it sends no Controller event.
     */
    public void setSelectedAllReverse(boolean selected) {
        for (ItemInfo listinfo : mItems) {
            if (listinfo.isEnable) {
                listinfo.isSelected = selected;

                setSelectedMaps(listinfo);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * getItem returns null for a bad position, so an invalid position, a header or a placeholder
     * is ignored here.
     */
    public void setItemSelected(int position, boolean selected) {
        ItemInfo listinfo = (ItemInfo) getItem(position);

        if (listinfo == null || !listinfo.isEnable)
            return;

        listinfo.isSelected = selected;

        setSelectedMaps(listinfo);

        notifyDataSetChanged();
        Controller.getInstance().sendEvent(this, 32L);
    }

    /**
     * Unlike setItemSelected, this does not guard the position, so an invalid index throws.
     */
    public boolean isItemSelected(int position) {
        ItemInfo i = mItems.get(position);
        return i.isSelected;
    }

    /**
     * Keys the selection by task id rather than row position, because setTaskModels replaces every
     * row and position. Removing a key that is missing does nothing.
     */
    public void setSelectedMaps(ItemInfo listinfo) {
        if (listinfo.isSelected) {
            this.selectedTaskMap.put(listinfo.taskid, true);
        } else {
            if (this.selectedTaskMap.containsKey(listinfo.taskid))
                this.selectedTaskMap.remove(listinfo.taskid);
        }
    }

    /**
     * Invalidating makes the ListView rebuild its rows with the new handle and checkbox
     * visibility. The empty-section headers and placeholders appear only after the next
     * setTaskModels call.
     */
    public void setChangeOrderMode(boolean isChangeMode) {
        mIsChangedMode = isChangeMode;

        notifyDataSetInvalidated();
    }

}

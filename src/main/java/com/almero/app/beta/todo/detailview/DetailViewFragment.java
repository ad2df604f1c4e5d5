/*
 * Shows one task's details. A cursor loader queries the task provider for a single row, and
 * onLoadFinished converts it into mTaskModelList and rebuilds the scroll area's rows from scratch.
 * The loader starts in onActivityCreated and is restarted on every resume and after each
 * completion toggle, so the views always come from the database rather than being patched in
 * place. Menu actions edit, delete or share the task, and every action reads the first element of
 * mTaskModelList. Status changes and deletion go through ASyncDbHelper and then notify Controller,
 * while the two scrollView methods let the host scroll the content.
 */
package com.almero.app.beta.todo.detailview;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.beta.todo.ASyncDbHelper;
import com.almero.app.beta.todo.Controller;
import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TaskModel;
import com.almero.app.beta.todo.TaskUtils;
import com.almero.app.beta.todo.alarm.AlarmNotification;
import com.almero.app.beta.todo.icalendar.ICalendarBuilder;
import com.almero.app.beta.todo.settings.PreferenceUtils;
import com.almero.provider.beta.todo.SkyToDo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DetailViewFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, CompoundButton.OnCheckedChangeListener {
    /**
     * Tag used for every Log call in this class.
     */
    private static final String TAG = "DetailViewFragment";
    private static boolean DEBUG = false;

    /**
     * Argument key holding the task's id column value; when it is absent, onCreateLoader falls
     * back to the "alarm_task_notification_id" argument and matches the _id column instead.
     */
    public static final String EXTRA_TASKID = "detailview_taskid";
    /**
     * Filled only by onLoadFinished, which clears it first; the menu actions, the check box
     * handler and deletion all read element 0, so they rely on a row having been loaded.
     */
    List<TaskModel> mTaskModelList = new ArrayList<TaskModel>();

    /**
     * Root view returned from onCreateView; onLoadFinished looks up the row container inside it on
     * every load.
     */
    private LinearLayout mDetailLayout;
    /**
     * Kept for the scrollView methods, which return early while it is still null.
     */
    private ScrollView mScrollView;    
    
    /**
     * Title colors resolved once in onCreate: the first marks a nonzero priority, the dim one a
     * completed task, and the dim one wins when both apply.
     */
    private int mTitleColor;
    private int mTitleColor_dim;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the detailview menu does not
        // appear.
        setHasOptionsMenu(true);            
        
        Resources res = getActivity().getResources();
        mTitleColor = res.getColor(R.color.list_text_importance);
        mTitleColor_dim = res.getColor(R.color.list_text_dim);        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mDetailLayout = (LinearLayout)inflater.inflate(R.layout.detailview_fragment, null);
        
        // The scroll view reference is taken here, before any load, so scrolling does not depend
        // on data having arrived.
        mScrollView = (ScrollView)mDetailLayout.findViewById(R.id.scroll_view_layout);
        
        return mDetailLayout;
    }    

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {  
        super.onActivityCreated(savedInstanceState);         
        // Loader id 0 is the only loader; restartLoad reuses the same id, so it replaces this
        // query instead of adding a second one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu items for use in the action bar
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.detailview, menu);            
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; any other id goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The home button just closes the hosting activity.
                getActivity().finish();
                return true;
            }          
            
            // Passes the loaded task's id to Controller and then closes this screen; does nothing
            // until mTaskModelList holds a row.
            case R.id.action_deteailview_edit: {
                if (mTaskModelList.isEmpty()) return true;
                Controller.getInstance().sendEvent(DetailViewFragment.this, 
                                                    16L, 
                                                    getActivity().getApplicationContext(), 
                                                    mTaskModelList.get(0).getId());                     
                getActivity().finish();
                return true;                
            }
            
            case R.id.action_detailview_delete: {
                // Nothing is removed here; deletion waits for the user to confirm in the dialog.
                showTaskDeleteDialog();
                return true;
            }
            case R.id.action_share: {
                // Offers the entries of task_share_dialog_items: position 0 sends an iCalendar
                // file and position 1 a plain-text summary.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                AlertDialog pDialog = builder
                        .setTitle(R.string.detail_view_task_share_dialog_title)
                        .setCancelable(true)
                        .setItems(R.array.task_share_dialog_items, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Position 0: builds an .ics file from the loaded task and hands
                                // its file Uri to a send chooser.
                                if(which == 0) {
                                    File resultIcsFile = null;
                                    Uri resultIcsFileUri = null;
                                    
                                    /* SD card status check */
                                    String sdStatus = Environment.getExternalStorageState();
                                    if(!Environment.MEDIA_MOUNTED.equals(sdStatus)) {
                                        dialog.dismiss();
                                    }
                                    
                                    /* Create a ics file */                   
                                    resultIcsFile = createIcsFile(mTaskModelList.get(0));

                                    if(resultIcsFile == null) {
                                        /* ics create fail */
                                        dialog.dismiss();
                                    }
                                    
                                    // A null file from createIcsFile, meaning no calendar text or
                                    // a write error, skips the share entirely.
                                    if(resultIcsFile != null) {
                                        resultIcsFileUri = Uri.fromFile(resultIcsFile);
                                        
                                        if(resultIcsFileUri == null) {
                                            dialog.dismiss();
                                        }
                                        
                                        /* Intent for SEND ics */
                                        Intent shareIcsIntent = new Intent();                                        
                                        shareIcsIntent.setAction(Intent.ACTION_SEND);
                                        // The text/calendar type lets the chooser list apps that
                                        // accept iCalendar data; the file travels in EXTRA_STREAM
                                        // as a file Uri.
                                        shareIcsIntent.setType("text/calendar");                                        
                                        shareIcsIntent.putExtra(Intent.EXTRA_STREAM, resultIcsFileUri); 
                                        
                                        try{
                                            // If no activity can handle the chooser, the exception
                                            // is swallowed and nothing is shown.
                                            startActivity(Intent.createChooser(shareIcsIntent,getActivity().getText(R.string.share_by_ics_format_dialog_title)));
                                        }catch(ActivityNotFoundException e){}                                        
                                    }                                    
                                }
                                else if(which == 1) {
                                    // Position 1 builds label-value lines joined by newlines; a
                                    // task titled X with a memo and a due date gives "<title
                                    // label>: X", "<memo label>: ..." and "<deadline label>:
                                    // <short date>".
                                    StringBuilder stringBuilder = new StringBuilder();
                                    
                                    String title = mTaskModelList.get(0).getTitle();
                                    String memo = mTaskModelList.get(0).getNotes();
                                    long mDuedateInMillis = mTaskModelList.get(0).getDue();                                   
                                    
                                    stringBuilder.append(getResources().getString(R.string.task_title_label)+": "+title);
                                    
                                    // Only a null memo is left out here; an empty memo still adds
                                    // its label line, unlike the detail view, which skips both.
                                    if(memo != null) {
                                        stringBuilder.append("\n"+getResources().getString(R.string.task_memo_label)+": "+memo);
                                    }
                                    
                                    // -1 is the no-due-date value throughout this class.
                                    if(mDuedateInMillis != -1) {
                                        // Formatted in UTC with abbreviated weekday and month and
                                        // no year, the same way the title row shows the due date.
                                        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_UTC;
                                        String due_date_short = DateUtils.formatDateRange(getActivity(), mDuedateInMillis, mDuedateInMillis, flags);                                        
                                        stringBuilder.append("\n"+getResources().getString(R.string.task_deadline_label)+": "+due_date_short);
                                    }
                                    
                                    Intent shareTextIntent = new Intent();
                                    
                                    shareTextIntent.setAction(Intent.ACTION_SEND);
                                    shareTextIntent.setType("text/plain");
                                    // The summary is sent as EXTRA_TEXT, not as a stream.
                                    shareTextIntent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
                                    
                                    try{
                                        startActivity(Intent.createChooser(shareTextIntent,getText(R.string.share_by_text_dialog_title)));      
                                    }catch(ActivityNotFoundException e){}                                
                                }
                            }
                        }).create();

                pDialog.show();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String l_selecton = null;
        String[] l_selecton_args = null;
        
        // Without arguments, no query is built: the error is logged, the activity is closed and
        // null is returned as the loader.
        if (getArguments() != null) {
            String id_taskid = getArguments().getString(EXTRA_TASKID);
            String id_notiid = getArguments().getString("alarm_task_notification_id");
            
            // The task-id argument takes precedence; only when it is missing is the notification
            // argument matched against _id.
            if(id_taskid == null) {
                l_selecton = "_id=?";
                l_selecton_args = new String [] {id_notiid};
            }
            else {
                l_selecton = "id=?";
                l_selecton_args = new String [] {id_taskid};
            }
            
            // A null projection requests all columns, and a null sort order leaves the ordering to
            // the provider; only the first converted row is displayed.
            return new CursorLoader(getActivity().getApplicationContext(), SkyToDo.Tasks.CONTENT_URI, null, l_selecton, l_selecton_args, null);  
        } 
        else {
            Log.e(TAG, "onCreateLoader id = " + null);     
            getActivity().finish();
        }        
        
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        // No matching row closes the screen instead of showing an empty detail view.
        if(cursor == null || cursor.getCount() == 0) {
            getActivity().finish();
        }
        else {
            // A closed cursor leaves the previous views and list untouched.
            if(!cursor.isClosed()) {
                mTaskModelList.clear();
                // Converts the cursor rows into models appended to the just-cleared list; element
                // 0 is the task shown.
                TaskUtils.getInstance().taskCursorToTaskModel(getActivity().getContentResolver(), cursor, mTaskModelList);
                final TaskModel model = mTaskModelList.get(0);
                
                LinearLayout scroll_layout = (LinearLayout)mDetailLayout.findViewById(R.id.scroll_view);
                // Removes the rows from the previous load, so each load rebuilds the whole detail
                // area instead of appending to it.
                scroll_layout.removeAllViews();
                
                /*-----------------------------------------------------------------------------------------------------------------*/
                /* title view */
                LayoutInflater title_mInflater = LayoutInflater.from(getActivity());
                final View titleViewLayout = title_mInflater.inflate(R.layout.detailview_item_title, null);
                
                TextView tv_title = (TextView)titleViewLayout.findViewById(R.id.detailview_title);
                
                String taskTitle = model.getTitle();
                
                // Null, empty or whitespace-only titles display the notitle string.
                if(taskTitle == null || taskTitle.trim().length() == 0) {
                    taskTitle = getResources().getString(R.string.notitle);
                }
                
                tv_title.setText(taskTitle);
                
                // Completion is decided by the exact status string "completed", the same test
                // onCheckedChanged uses.
                boolean isCompleted = TextUtils.equals(model.getStatus(), "completed");
                
                if(model.getPriority() != 0) {
                    tv_title.setTextColor(mTitleColor);
                }
                
                // This check runs after the priority check, so a completed important task is shown
                // dim rather than highlighted.
                if(isCompleted) {
                    tv_title.setTextColor(mTitleColor_dim);
                }
                
                final CheckBox btn = (CheckBox)titleViewLayout.findViewById(R.id.detailview_checkbtn);
                // The listener is attached before the setChecked calls below. onCheckedChanged
                // compares against the model's stored status and writes only when they differ, so
                // syncing the box to the loaded status causes no database update.
                btn.setOnCheckedChangeListener(this);
                
                btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Runs on every tap of the box, whether it checks or unchecks; the model's
						// db id is parsed as an Integer to cancel that task's alarm notification.
						AlarmNotification.getInstance(getActivity()).cancel(Integer.valueOf(model.getDbId()));
					}
				});
                
                // The drawable is set together with the state so the box matches the loaded status
                // after every rebuild.
                if(isCompleted) {
                    btn.setChecked(true);   
                    btn.setButtonDrawable(R.drawable.check_box_done); 
                }
                else {
                    btn.setChecked(false);  
                    btn.setButtonDrawable(R.drawable.check_box_nor); 
                }
                
                titleViewLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					    // Tapping the title row toggles the box only when the row has focus. The
					    // toggle then reaches onCheckedChanged like a direct tap, but setChecked
					    // does not fire the box's click listener, so no alarm is cancelled this
					    // way.
					    if(titleViewLayout.hasFocus()) {
	                        btn.setChecked(!btn.isChecked());
	                    }
						
					}
				});
                
                TextView v_d_day = (TextView)titleViewLayout.findViewById(R.id.detailview_d_day);
                TextView v_date = (TextView)titleViewLayout.findViewById(R.id.detailview_list);
                
                // Takes today's local calendar date at 00:00:00 and reinterprets those fields as
                // UTC, so mTodayMillis is midnight UTC of the local date, matching due dates that
                // are formatted with FORMAT_UTC.
                Time mTodayTime = new Time();
                mTodayTime.set(System.currentTimeMillis());
                mTodayTime.hour = 0;
                mTodayTime.minute = 0;
                mTodayTime.second = 0;
                mTodayTime.timezone = Time.TIMEZONE_UTC;
                long mTodayMillis = mTodayTime.normalize(true);
                                    
                long duemillis = model.getDue();
                long completedmillis = model.getCompleted();
                
                // Gives whole days from today, truncated toward zero by integer division. For
                // example, due = mTodayMillis + 3 * 86,400,000 gives 3 and shows "D-3", while a
                // due date two days before today gives -2 and shows "D+2". Without a due date the
                // completion time is used, but the badge is only shown when a due date exists.
                int dDay;

                if(duemillis == -1) {
                    dDay = (int) (((completedmillis) - mTodayMillis)/(24*60*60*1000));
                }
                else {
                    dDay = (int) (((duemillis) - mTodayMillis)/(24*60*60*1000));
                }
                
                // Completed tasks show neither badge nor date; for open tasks with a due date, the
                // due-type preference picks the form.
                if(!isCompleted) {
                    SharedPreferences prefs = PreferenceUtils.getSharedPreferences(getActivity().getApplicationContext());
                    String listDueType = prefs.getString("preferences_duetype", 
                                                         getActivity().getResources().getString(R.string.preferences_duetype_default));
                    String [] listDueLabel = getActivity().getApplicationContext().getResources().getStringArray(R.array.preferences_duetype_values);
                    
                    if(duemillis != -1) {
                        // Index 0 of the preference values selects the D-day badge and index 1 the
                        // formatted date; any other stored value leaves both views as the layout
                        // defines them.
                        if(TextUtils.equals(listDueType, listDueLabel[0])) {
                            v_d_day.setVisibility(View.VISIBLE);
                            v_date.setVisibility(View.GONE);
                            
                            // Zero means due today, a positive value is days remaining, and a
                            // negative value is days overdue, shown as its absolute value.
                            if(dDay == 0) {
                                v_d_day.setBackgroundDrawable(getResources().getDrawable(R.drawable.d_day));
                                v_d_day.setText("D-day"); 
                            }
                            else if (dDay > 0) {
                                v_d_day.setBackgroundDrawable(getResources().getDrawable(R.drawable.d_minus));
                                v_d_day.setText("D-"+dDay);    
                            }
                            else {
                                v_d_day.setBackgroundDrawable(getResources().getDrawable(R.drawable.d_plus));
                                v_d_day.setText("D+"+Math.abs(dDay));  
                            }
                        }
                        else if(TextUtils.equals(listDueType, listDueLabel[1])) {
                            v_d_day.setVisibility(View.GONE);
                            v_date.setVisibility(View.VISIBLE);
                            
                            // UTC formatting with abbreviated weekday and month and no year; the
                            // deadline row below adds the year.
                            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_UTC;
                            String date_text = DateUtils.formatDateRange(getActivity(), duemillis, duemillis, flags);                  
                            v_date.setText(date_text);
                        }
                    }               
                }
                
                Resources res = getResources();  
                
                scroll_layout.addView(titleViewLayout);
                
                /*-----------------------------------------------------------------------------------------------------------------*/
                /* List view */ 
                
                Map<String,String> list_map = TaskUtils.getInstance().getListNames(getActivity().getApplicationContext());
                
                LayoutInflater item1_mInflater = LayoutInflater.from(getActivity());
                View item1 = item1_mInflater.inflate(R.layout.detailview_item, null);
                
                TextView tv_item1_1 = null;
                TextView tv_item1_2 = null;
                
                tv_item1_1 = (TextView)item1.findViewById(R.id.viewitem_text1);
                tv_item1_1.setText(res.getString(R.string.detailview_item1));

                tv_item1_2 = (TextView)item1.findViewById(R.id.viewitem_text2);
                tv_item1_2.setText(list_map.get(model.getListId()));
                
                // The list and priority rows are always added; the memo, deadline and reminder
                // rows only when their values are present.
                scroll_layout.addView(item1);
                
                /*-----------------------------------------------------------------------------------------------------------------*/
                /* Memo view */ 
                String memo = model.getNotes();
                
                // Both null and empty memos are omitted from the detail view.
                if(memo != null && !memo.equals("")) {
                    LayoutInflater item2_mInflater = LayoutInflater.from(getActivity());
                    View item2 = item2_mInflater.inflate(R.layout.detailview_item, null);
                    
                    TextView tv_item2_1 = null;
                    TextView tv_item2_2 = null;
                    
                    tv_item2_1 = (TextView)item2.findViewById(R.id.viewitem_text1);
                    tv_item2_1.setText(res.getString(R.string.detailview_item2));
    
                    tv_item2_2 = (TextView)item2.findViewById(R.id.viewitem_text2);
                    tv_item2_2.setText(memo);
                    
                    scroll_layout.addView(item2);
                }
                
                /*-----------------------------------------------------------------------------------------------------------------*/
                /* deadline deatil view */ 
                duemillis = model.getDue(); 
                // The same -1 sentinel as above; this row shows the full date, including the year,
                // still in UTC.
                if(duemillis != -1) {
                    LayoutInflater item3_mInflater = LayoutInflater.from(getActivity());
                    View item3 = item3_mInflater.inflate(R.layout.detailview_item, null);
                    
                    TextView tv_item3_1 = null;
                    TextView tv_item3_2 = null;
                    
                    tv_item3_1 = (TextView)item3.findViewById(R.id.viewitem_text1);
                    tv_item3_1.setText(res.getString(R.string.detailview_item3));
    
                    tv_item3_2 = (TextView)item3.findViewById(R.id.viewitem_text2);
                    
                    int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_UTC;
                    String date_text = DateUtils.formatDateTime(getActivity().getApplicationContext(), duemillis, flags);
                    
                    tv_item3_2.setText(date_text);
                    
                    scroll_layout.addView(item3);
                }
                
                /*-----------------------------------------------------------------------------------------------------------------*/
                /* reminder deatil view */ 
                long reminder_millis = model.getAlarmMinutes();
                // The alarm value goes straight to formatDateTime as epoch milliseconds. Without
                // FORMAT_UTC it is shown in local time with the hour, unlike the UTC due date; -1
                // means no reminder row.
                if(reminder_millis != -1) {
                    LayoutInflater item4_mInflater = LayoutInflater.from(getActivity());
                    View item4 = item4_mInflater.inflate(R.layout.detailview_item, null);
                    
                    TextView tv_item4_1 = null;
                    TextView tv_item4_2 = null;
                    
                    tv_item4_1 = (TextView)item4.findViewById(R.id.viewitem_text1);
                    tv_item4_1.setText(res.getString(R.string.detailview_item4));
    
                    tv_item4_2 = (TextView)item4.findViewById(R.id.viewitem_text2);
                    int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;
                    
                    // Follows the device's 12/24-hour setting.
                    if(DateFormat.is24HourFormat(getActivity().getApplicationContext())) {
                        flags |= DateUtils.FORMAT_24HOUR;
                    }
                    
                    String reminder_text = DateUtils.formatDateTime(getActivity().getApplicationContext(), reminder_millis, flags);
                    tv_item4_2.setText(reminder_text);
                    
                    scroll_layout.addView(item4);
                }
                
                /*-----------------------------------------------------------------------------------------------------------------*/
                /* priority deatil view */ 
                int priority = model.getPriority();
                
                LayoutInflater item5_mInflater = LayoutInflater.from(getActivity());
                View item5 = item5_mInflater.inflate(R.layout.detailview_item, null);
                
                TextView tv_item5_1 = null;
                TextView tv_item5_2 = null;
                
                tv_item5_1 = (TextView)item5.findViewById(R.id.viewitem_text1);
                tv_item5_1.setText(res.getString(R.string.detailview_item5));

                tv_item5_2 = (TextView)item5.findViewById(R.id.viewitem_text2);
                
                // Any nonzero priority counts as important, the same rule that picks the title
                // color.
                if(priority == 0){
                    tv_item5_2.setText(res.getString(R.string.detailview_item5_normal));    
                }
                else{                    
                    tv_item5_2.setText(res.getString(R.string.detailview_item5_important));
                }
                
                scroll_layout.addView(item5);
            }
        }        
    }

    /**
     * This class keeps no reference to the cursor, so nothing is released on reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }
    
    /**
     * Completed check box
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Decides from the model of the last load, not from the view, so the stored status is the
        // reference point.
        TaskModel model = mTaskModelList.get(0);
        String id = model.getId();
        ContentValues val = new ContentValues();      
        boolean originCompleted = false;    
        
        if(TextUtils.equals(model.getStatus(), "completed")){
            originCompleted = true; 
        }

        // Only a change away from the stored status writes. Checking an open task stamps completed
        // with the current time and sets status to completed; unchecking a completed task sets
        // completed to 0 and status to needsAction. A matching state, such as during a rebuild,
        // does nothing.
        if (!originCompleted && isChecked) {
            val.put("completed", System.currentTimeMillis());
            val.put("status", "completed");
            
            /* task list update */
            new ASyncDbHelper(getActivity(), new ASyncDbHelper.onDbHelperCb() {                   
                @Override
                public void onStart() {
                }
                
                @Override
                public void onEnd() {
                    // Reloading after the update rebuilds the title row, so colors, badge and
                    // check drawable reflect the new status.
                    restartLoad();                    
                    Controller.getInstance().sendEvent(DetailViewFragment.this, 32768L);
                }
            }).doUpdateTask(id, val);
        }
        else if(originCompleted && !isChecked) {
            val.put("completed", 0);
            val.put("status", "needsAction");
                     
            /* task list update */
            new ASyncDbHelper(getActivity(), new ASyncDbHelper.onDbHelperCb() {                   
                @Override
                public void onStart() {
                }
                
                @Override
                public void onEnd() {
                    // Same follow-up as the completing branch: reload the views, then send the
                    // same event to Controller.
                    restartLoad();                    
                    Controller.getInstance().sendEvent(DetailViewFragment.this, 32768L);
                }
            }).doUpdateTask(id, val);
        }
    }
    
    /**
     * Restarts loader 0 to requery and rebuild every row; any exception from the restart is
     * printed and swallowed.
     */
    public void restartLoad() {
        try
        {
            getLoaderManager().restartLoader(0, null, this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /*=============================================================================================*/
    /* Task Delete */
    /*=============================================================================================*/
    private AlertDialog mDelDialog;
    
    /**
     * Does nothing when no delete dialog was created or it is no longer showing.
     */
    public void hideTaskDeleteDailog() {
        if(mDelDialog != null && mDelDialog.isShowing()) {
            mDelDialog.dismiss();
        }
    }    
    
    private void showTaskDeleteDialog() {
        // Replaces the stored dialog each time, so hideTaskDeleteDailog acts on the latest one.
        mDelDialog = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.task_delete_dialog_title)
        .setMessage(R.string.task_delete_dialog_message)
        .setCancelable(true)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {           
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The helper gets the application context; the callback fetches the fragment's
                // activity again when the delete ends.
                new ASyncDbHelper(getActivity().getApplicationContext(), new ASyncDbHelper.onDbHelperCb() {                   
                    @Override
                    public void onStart() {                    
                    }
                    
                    @Override
                    public void onEnd() {
                        try{
                            // After the delete, the steps are: toast, notify Controller, close the
                            // screen, then cancel the alarm using the db id looked up from the
                            // task id. An exception in any step is printed and the later steps are
                            // skipped.
                            String message_sentence = getResources().getString(R.string.toast_deleted);
        
                            Toast.makeText(getActivity(), message_sentence, Toast.LENGTH_SHORT).show();
                            
                            Controller.getInstance().sendEvent(DetailViewFragment.this, 32768L); 
                            
                            getActivity().finish();
                            
                            AlarmNotification.getInstance(getActivity()).cancel(
                                    Integer.parseInt(TaskUtils.getInstance().getDbIdByTaskId(getActivity(), mTaskModelList.get(0).getId())));
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }).doDeleteTask(new String[] {mTaskModelList.get(0).getId()});
            }
        }).create();
        
        mDelDialog.show();
    }
    
    /*=============================================================================================*/
    /* ICS File Share*/
    /*=============================================================================================*/
    private File createIcsFile(final TaskModel taskModel) {
        /* Task built */
        ICalendarBuilder ical_builder = new ICalendarBuilder();
        // buildTask returns the iCalendar text; a null result skips writing, and the method
        // returns null.
        String resultIcsString = ical_builder.buildTask(taskModel);
        
        File resultIcsFile = null;
        // A fixed name, so each share overwrites the previous file in the same folder.
        String resultIcsFileName = "todo.ics";
        
        if (resultIcsString != null) {
            /* ics file write */
            try{
                ByteArrayOutputStream  bout = new ByteArrayOutputStream();                  
                // getBytes() encodes with the platform default charset.
                byte[] data = resultIcsString.getBytes();
                
                bout.write(data, 0,data.length);
                
                byte[] result = bout.toByteArray();
                
                bout.flush();
                bout.close();
                
                // The folder iCalendar sits at the root of external storage. If it cannot be made,
                // FileOutputStream throws FileNotFoundException, an IOException, and the method
                // returns null.
                File mFilePath = new File(Environment.getExternalStorageDirectory().toString() + "/iCalendar");
                
                if(mFilePath.isDirectory() == false) {
                    mFilePath.mkdir();
                }
                
                resultIcsFile = new File(mFilePath, resultIcsFileName);
                
                OutputStream outStream = new FileOutputStream(resultIcsFile);
                
                // The finally block closes the stream even when write or flush fails; the
                // exception still reaches the outer catch.
                try {
                    outStream.write(result);
                    outStream.flush();
                } finally {
                    outStream.close();
                }
            }catch(IOException e){
                e.printStackTrace();                
                Log.e(TAG, "File writing error!!!");
                return null;
            }             
        }
        
        return resultIcsFile;
    }

    /**
     * true scrolls the content by +600 pixels and false by -600; ScrollView clamps the result at
     * the top and bottom.
     */
    public void scrollView(boolean mUpDirection) {
        // Skipped while the activity is finishing or before onCreateView has set the scroll view.
        if (getActivity().isFinishing() || mScrollView == null) {            
            return;
        }
        
        int verticalDistance = 600;
        
        if(mUpDirection) {            
            mScrollView.smoothScrollBy(0, verticalDistance);
        }
        else {
            mScrollView.smoothScrollBy(0, -verticalDistance);
        }
    }
    
    /**
     * Scrolls by the given offset truncated toward zero; for example, 120.7 becomes 120 and -45.9
     * becomes -45.
     */
    public void scrollView(float clickY) {
        if (getActivity().isFinishing() || mScrollView == null) {            
            return;
        }
        
        mScrollView.smoothScrollBy(0, (int)clickY);
    }    
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Reloads on every resume, so changes made while the screen was paused are picked up; the
        // first resume also restarts the loader begun in onActivityCreated.
        restartLoad();
    }
}

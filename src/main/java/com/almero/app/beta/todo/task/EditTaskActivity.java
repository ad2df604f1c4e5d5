/*
 * Hosts the task editor screen by making sure a task list exists, reading the task id and title
 * from the launching intent, and placing an EditTaskFragment in main_frame. A null or blank task
 * id means a new task is being added; any other id means an existing task is being edited. Before
 * recreation it copies the editor's current field values into the instance-state bundle, and after
 * recreation it writes them back into the fragment's view. On back press it compares the editor
 * against an empty task (when adding) or the task first loaded from the database (when editing),
 * and asks for confirmation before discarding edits.
 */
package com.almero.app.beta.todo.task;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.almero.app.beta.todo.Controller;
import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TaskModel;
import com.almero.app.beta.todo.TaskUtils;

public class EditTaskActivity extends Activity {
    
    private static final boolean DEBUG = false;
    private static final String TAG = "EditTaskActivity";
    
    
    private EditTaskFragment mEditFragment;
    /**
     * Holds the id and title taken from the intent; onResume and onBackPressed both treat a null
     * or whitespace-only taskid as add mode.
     */
    private Controller.EventInfo mTaskInfo; 

    // bundle key.     
    private final static String BUNDLE_KEY_TASK_ID = "key_task_id";
    
    // bundle key.
    private final static String KEY_ACTIONBAR_TITLE = "actionbartitle";
    /**
     * Each key stores one TaskModel field. onSaveInstanceState and onRestoreInstanceState must use
     * the same key and type for each field: long for due and alarm minutes, int for alarm state
     * and priority, String for the rest.
     */
    private final static String KEY_TASK_LISTID = "listid";
    private final static String KEY_TASK_TITLE = "title";
    private final static String KEY_TASK_NOTES = "notes";
    private final static String KEY_TASK_DUE = "due";
    private final static String KEY_TASK_ALARM = "alarmminute";
    private final static String KEY_TASK_ALARMSTATE = "alarmstate";
    private final static String KEY_TASK_PRIORITY = "priority";
    private final static String KEY_TASK_ACCOUNTTYPE = "accounttype";
    private final static String KEY_TASK_ACCOUNTNAME = "accountname";
    
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Runs before the fragment is created, so the list query the fragment starts from
        // onCreateView can find a list.
        if (!TaskUtils.getInstance().isExistTaskList(getApplicationContext())) {
            TaskUtils.getInstance().makeDefalutTaskList(getApplicationContext());          
        }    
        
        setContentView(R.layout.simple_frame_layout);
      
        // Only the intent is read, so the task id and title come from the intent again after
        // recreation, not from icicle.
        mTaskInfo = getTaskInfoFromIntent(icicle);
        
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO, ActionBar.DISPLAY_USE_LOGO);
        
        mEditFragment = (EditTaskFragment) getFragmentManager().findFragmentById(R.id.main_frame);
        Intent intent = null;
        
        // A new fragment is built on every onCreate, including recreation, and replace() puts it
        // in main_frame with the intent info and a null intent.
        mEditFragment = new EditTaskFragment(mTaskInfo, intent);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.main_frame, mEditFragment);
        ft.show(mEditFragment);
        ft.commit();
    
    }
         
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Add mode gets the add label; in edit mode the action bar title is left as it is.
        if (mTaskInfo.taskid == null || mTaskInfo.taskid.trim().equals("")) {
            getActionBar().setTitle(getString(R.string.edit_task_add_label));   
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) { 
        super.onRestoreInstanceState(savedInstanceState);
        
        // Runs after onStart, when the committed fragment transaction has been executed; if the
        // fragment has no view yet, the saved fields are ignored.
        if (mEditFragment != null && mEditFragment.getTaskView() != null) {
            TaskModel task = mEditFragment.getTaskView().getTaskModel();
            // If the async query has not delivered a model yet, a fresh TaskModel receives the
            // saved fields instead.
            if (task == null) {
                task = new TaskModel();
            }
            
            if ( task != null) {
                // Each key is checked on its own, so a field missing from the bundle keeps the
                // model's current value.
                if (savedInstanceState.containsKey(KEY_ACTIONBAR_TITLE)) {
                    getActionBar().setTitle(savedInstanceState.getString(KEY_ACTIONBAR_TITLE));
                }
                
                if (savedInstanceState.containsKey(KEY_TASK_LISTID)) {
                    task.setListId(savedInstanceState.getString(KEY_TASK_LISTID));
                }
                
                if (savedInstanceState.containsKey(KEY_TASK_TITLE)) {
                    task.setTitle(savedInstanceState.getString(KEY_TASK_TITLE));
                }
                
                if (savedInstanceState.containsKey(KEY_TASK_NOTES)) {
                    task.setNotes(savedInstanceState.getString(KEY_TASK_NOTES));
                }
                
                if (savedInstanceState.containsKey(KEY_TASK_DUE)) {
                    task.setDue(savedInstanceState.getLong(KEY_TASK_DUE));
                }
                
                if (savedInstanceState.containsKey(KEY_TASK_ALARM)) {
                    task.setAlarmMinutes(savedInstanceState.getLong(KEY_TASK_ALARM));
                }
                
                if (savedInstanceState.containsKey(KEY_TASK_ALARMSTATE)) {
                    task.setAlarmState(savedInstanceState.getInt(KEY_TASK_ALARMSTATE));
                }
                
                if (savedInstanceState.containsKey(KEY_TASK_PRIORITY)) {
                    task.setPriority(savedInstanceState.getInt(KEY_TASK_PRIORITY));
                }
                
                if (savedInstanceState.containsKey(KEY_TASK_ACCOUNTTYPE)) {
                    task.setAccountType(savedInstanceState.getString(KEY_TASK_ACCOUNTTYPE));
                }
                
                if (savedInstanceState.containsKey(KEY_TASK_ACCOUNTNAME)) {
                    task.setAccountName(savedInstanceState.getString(KEY_TASK_ACCOUNTNAME));
                }
                
                // The model is set first and then updateView is called, so the widgets show the
                // restored values.
                mEditFragment.getTaskView().setTaskModel(task);
                mEditFragment.getTaskView().updateView();
            }
            
        }
    }

   
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (mEditFragment != null && mEditFragment.getTaskView() != null) {
            // Copies the widget contents into the model first, so text typed but not yet saved is
            // what goes into the bundle.
            mEditFragment.getTaskView().setModelFromUI();
            
            TaskModel task = mEditFragment.getTaskView().getTaskModel();
            
            if (task != null) {
                // The title is saved so the add label, or any title set earlier, comes back after
                // recreation.
                outState.putString(KEY_ACTIONBAR_TITLE, getActionBar().getTitle().toString());
                
                outState.putString(KEY_TASK_LISTID, task.getListId());
                outState.putString(KEY_TASK_TITLE, task.getTitle());
                outState.putString(KEY_TASK_NOTES, task.getNotes());
                outState.putLong(KEY_TASK_DUE, task.getDue());
                outState.putLong(KEY_TASK_ALARM, task.getAlarmMinutes());
                outState.putInt(KEY_TASK_ALARMSTATE, task.getAlarmState());
                outState.putInt(KEY_TASK_PRIORITY, task.getPriority());
                outState.putString(KEY_TASK_ACCOUNTTYPE, task.getAccountType());
                outState.putString(KEY_TASK_ACCOUNTNAME, task.getAccountName());
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // Stays false when the fragment has no view, in which case the activity finishes without
        // asking.
        boolean isShowConfirmDialog = false;
        
        if (mEditFragment.getTaskView() != null) {
            mEditFragment.getTaskView().setModelFromUI();
            TaskModel currentTask = mEditFragment.getTaskView().getTaskModel();
            // Add mode asks only if something was entered; for example, a title typed as "Milk"
            // gives a non-empty task and shows the dialog.
            if (mTaskInfo.taskid == null || mTaskInfo.taskid.trim().equals("")) {
                if (isEmptyTask(currentTask)) {
                    isShowConfirmDialog = false;
                } else {
                    isShowConfirmDialog = true;
                }
            } else {
                // getOriginalModel is null until the task query returns, and isChangedTask then
                // gives false, so an early back press finishes at once.
                TaskModel originalTask = mEditFragment.getOriginalModel();
                if (isChangedTask(currentTask, originalTask)) {
                    isShowConfirmDialog = true;
                } else {
                    isShowConfirmDialog = false;
                }
            }
        }
        
        if (isShowConfirmDialog) {
            // Yes finishes the activity. No has an empty listener, so the dialog only closes and
            // editing continues; being cancelable, back or a touch outside also just closes it.
            AlertDialog cancelConfirmDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.task_add_cancel_confirm_dialog_title)
            .setMessage(R.string.task_add_cancel_confirm_dialog_message)
            .setCancelable(true)
            .setPositiveButton(R.string.dialog_yes_button,  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditTaskActivity.this.finish();
                }
            })
            .setNegativeButton(R.string.dialog_no_button,  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                }
            })
            .create();
            cancelConfirmDialog.show();
            
        } else {
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "EditTaskActivity.onDestroy() called!!!");
    }
    
    private Controller.EventInfo getTaskInfoFromIntent(Bundle icicle) {
        
        // Reads the "taskId" and "taskTitle" extras; either is null when absent, and the fragment
        // uses the title to prefill a new task.
        Controller.EventInfo taskInfo = new Controller.EventInfo();
        
        final Intent intent = getIntent();
        
        // task key 값 가져야 함.
        String taskId = intent.getStringExtra("taskId");
        String taskTitle = intent.getStringExtra("taskTitle");
        
        taskInfo.taskid = taskId;
        taskInfo.taskTitle = taskTitle;
        
        return taskInfo;
    }
      
    /**
     * EditTaskActivity의 EditTaskFragment에서 Back Key를 누르면 호출되어 빈 Task인지 확인한다.
     * @param task EditTaskActivity의 EditTaskFragment에서 생성한 EditTask 객체.
     * @return  EditTask의 Title, Memo, due date, reminder date, reminder time, priority가 모두 빈 값이면true, 하나라도 값이 있다면 false.  
     */
    private boolean isEmptyTask(TaskModel task) {
        // Due and alarm minutes use -1 for unset and priority uses 0. Example: title "  ", notes
        // null, due -1, alarm -1, priority 0 gives true; the same with priority 1 gives false.
        return  (task.getTitle() == null || task.getTitle().trim().length() <= 0) &&
                (task.getNotes() == null || task.getNotes().trim().length() <= 0) &&                 
                task.getDue() == -1 && task.getAlarmMinutes() == -1 && task.getPriority() == 0;
    }
    
    /**
     * EditTaskActivity의 EditTaskFragment에서 Back Key를 누르면 호출되어 원래 Task에서 변경되었는지 확인한다.
     * @param currentTask 화면에서 편집 중인 Task 객체.
     * @param originalTask DB에서 읽어온 원래 Task 객체.
     * @return  List, Title, Memo, due date, reminder time, priority 중 하나라도 다르면 true, 모두 같으면 false.  
     */
    private boolean isChangedTask(TaskModel currentTask, TaskModel originalTask) {
        // Notes, list id and title may be null on either side: two nulls count as equal, and null
        // against text counts as a change. Before the task has loaded nothing can have changed.
        // Alarm state and account fields are not compared.
        return originalTask != null && (!TextUtils.equals(originalTask.getListId(), currentTask.getListId()) ||
               !TextUtils.equals(originalTask.getTitle(), currentTask.getTitle()) ||
               ((originalTask.getNotes() != null && currentTask.getNotes() != null) ? !originalTask.getNotes().equals(currentTask.getNotes()) : originalTask.getNotes() != currentTask.getNotes()) ||               
               originalTask.getDue() != currentTask.getDue() ||
               originalTask.getAlarmMinutes() != currentTask.getAlarmMinutes() ||
               originalTask.getPriority() != currentTask.getPriority());
    }
    
}

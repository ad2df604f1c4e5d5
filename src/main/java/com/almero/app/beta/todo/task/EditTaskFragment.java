/*
 * Loads a task and the selectable task lists from the content provider asynchronously, passes them
 * to an EditTaskView, and saves or leaves when Cancel or Done is pressed. In add mode only the
 * lists are queried. In edit mode the task row is queried first and copied into an editable model
 * and an untouched original, then the lists query is started from the completion callback. Every
 * change to the title or memo text re-checks whether Done is enabled. The Done runnable inserts or
 * updates the task through ASyncDbHelper, stores the list id as the current list preference, and
 * finishes the activity.
 */
package com.almero.app.beta.todo.task;

import android.app.Activity;
import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.beta.todo.ASyncDbHelper;
import com.almero.app.beta.todo.Controller;
import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.SoftKeyUtils;
import com.almero.app.beta.todo.TaskModel;
import com.almero.app.beta.todo.TaskUtils;
import com.almero.app.beta.todo.settings.PreferenceUtils;
import com.almero.provider.beta.todo.SkyToDo;

public class EditTaskFragment extends Fragment implements TextWatcher {
    
    private static final boolean DEBUG = false;
    private static final String TAG = "EditTaskFragment";
    
    /**
     * mModel is the model under edit. mOriginalModel is set only in edit mode and serves as the
     * baseline for enableDoneButton and the activity's back check.
     */
    EditTaskView mView;
    QueryHandler mHandler;
    TaskModel mModel;
    TaskModel mOriginalModel;
    EditTaskHelper mHelper;
    private View mDoneButton;
    private TextView mDoneButtonText;
    
    /**
     * Query tokens let onQueryComplete tell which query a cursor answers; the values are 1 and 2.
     */
    private static final int TOKEN_TASKS = 1 << 0;
    private static final int TOKEN_TASK_LISTS = 2;
    
    private Activity mContext;
    
    private EditText mTaskTitleEditText;
    private EditText mTaskMemoEditText;
    
    /**
     * Set by startQuery: true when the task id is null or blank.
     */
    private boolean mNewTask;
    
    private Controller.EventInfo mTask;
    private Intent mIntent;
    
    /**
     * Done codes are bit flags, joined with | and tested with & in Done.run, which checks only
     * DONE_SAVE and DONE_EXIT.
     */
    public static final int DONE_REVERT = 1 << 1;
    public static final int DONE_EXIT = 1 << 1;
    public static final int DONE_SAVE = 1 << 2;
    public static final int DONE_DELETE = 1 << 3;       
    
    /**
     * A single runnable is reused; callers set the code before each run.
     */
    private Done mOnDone = new Done();
    
    /**
     * mTask decides add or edit mode in startQuery.
     */
    public EditTaskFragment(Controller.EventInfo task, Intent intent) {
        super();        
        mTask = task;
        mIntent = intent;
        
        setHasOptionsMenu(true);
    }
    
    /**
     * With a null mTask, startQuery issues no query, so the view gets neither a task nor lists.
     */
    public EditTaskFragment() {
        this(null, null);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.edit_task, null);        
        // mContext and mHandler come from onAttach, which runs before onCreateView.
        mView = new EditTaskView(mContext, view);
        
        // Results arrive later through QueryHandler.onQueryComplete, after the listeners below are
        // set.
        startQuery();
        
        View cancelButton = view.findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(mActionBarListener);
        
        mDoneButton = view.findViewById(R.id.action_done);
        mDoneButton.setOnClickListener(mActionBarListener);
        
        mDoneButtonText = (TextView) view.findViewById(R.id.action_done_text);
        
        mTaskTitleEditText = (EditText) view.findViewById(R.id.title);
        mTaskTitleEditText.addTextChangedListener(this);
        
        mTaskMemoEditText = (EditText) view.findViewById(R.id.memo);
        mTaskMemoEditText.addTextChangedListener(this);
        
        cancelButton.setNextFocusUpId(R.id.importance_check_switch);
        // Sets the initial state. In edit mode Done stays disabled until mOriginalModel has
        // loaded; in add mode it is enabled only if the title already has text.
        enableDoneButton(); 
        
        return view;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        mContext = activity;
        
        mHandler = new QueryHandler(activity.getContentResolver());        
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();        
        // Removes the custom action bar view when this fragment's view is torn down.
        mContext.getActionBar().setCustomView(null);
    }

    private View.OnClickListener mActionBarListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            onActionBarItemClicked(v.getId());
        }
    };
    
    @Override
    public void afterTextChanged(Editable s) {
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before,
            int count) {
        // Each keystroke in the title or memo field re-runs the Done check.
        enableDoneButton();
    }
    
    private void startQuery() {
        
        mNewTask = false;
        if (mTask != null) {
            if( mTask.taskid == null) {
                mNewTask = true;
            } else if(mTask.taskid.trim().equals("")) {
                mNewTask = true;
            }
        }
        
        // Add mode queries only the lists, filtered by getListWhere.
        if( mNewTask) {
            // 추가되야 할 상황이면 list만 query
            mHandler.startQuery(TOKEN_TASK_LISTS, null, SkyToDo.Lists.CONTENT_URI,
                    EditTaskHelper.TASK_LISTS_PROJECTION, TaskUtils.getInstance().getListWhere(getActivity().getApplicationContext()), null, null);
        } else {
            if( mTask != null) {
                // Edit mode selects the row whose "id" column equals taskid; the lists follow once
                // this query completes.
                mHandler.startQuery(TOKEN_TASKS, null, SkyToDo.Tasks.CONTENT_URI,
                        EditTaskHelper.TASKS_PROJECTION, String.format("%s=?", "id"), 
                                                                             new String[] { mTask.taskid }, null);
            }
        }
    }
    
    private class QueryHandler extends AsyncQueryHandler {
        
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }
        
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            
            if (c != null) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {

                  
                  switch (token) {
                      case TOKEN_TASKS:

                          // Task 수정 모드
                          if (c.getCount() == 0) {
                              // No row for the id means the task is not found; the runnable runs
                              // with DONE_EXIT and the activity finishes without saving.
                              c.close();
                              // Nothing to do
                              mOnDone.setDoneCode(EditTaskFragment.DONE_EXIT);
                              mOnDone.run();
                              return;
                          }
                          
                          // Two separate models are filled from the same cursor, so editing mModel
                          // leaves mOriginalModel as the baseline for change checks.
                          mModel = new TaskModel();
                          EditTaskHelper.setModelFromCursor(mModel, c);
                          
                          if (!mNewTask) {
                              mOriginalModel = new TaskModel();   
                              EditTaskHelper.setModelFromCursor(mOriginalModel, c);   
                              mView.setOriginalModel(mOriginalModel);
                          }
                          
                          mView.setTaskModel(mModel);
                          
                          c.close();
                          
                          // In edit mode this is the only place the lists query is issued, so
                          // lists always load after the task.
                          mHandler.startQuery(TOKEN_TASK_LISTS, null, SkyToDo.Lists.CONTENT_URI,
                                  EditTaskHelper.TASK_LISTS_PROJECTION, 
                                  TaskUtils.getInstance().getListWhere(getActivity().getApplicationContext()), null, null);
                          break;
                          
                      case TOKEN_TASK_LISTS:
                          try {
                              // The finally block closes the provider cursor even if the
                              // conversion or the view call throws; the view keeps the
                              // MatrixCursor.
                              MatrixCursor mc = TaskUtils.matrixCursorFromCursor(c);
                              
                              if (mc != null) {
                                  mView.setTaskListsCursor(mc, isAdded() && isResumed());
                              }
                              
                              // Only a null id prefills the title. For example, taskid null with
                              // title "Milk" starts a model titled "Milk", while taskid "" with
                              // the same title does not.
                              if (mNewTask && mTask.taskid == null && mTask.taskTitle != null) {
                                  mModel = new TaskModel();
                                  mModel.setTitle(mTask.taskTitle);
                                  mView.setTaskModel(mModel);
                              }
                              
                          } finally {
                              c.close();
                          }
                          break;
                          
                      default:
                          c.close();
                          break;
                  }
                  
                  // The view is refreshed only when the intent supplied an id or a title.
                  if (mTask != null && (mTask.taskid != null || mTask.taskTitle != null)) {
                          mView.updateView();

                      }
                  
                }else {
                    c.close();
                }

            }
        }
    }
    
    public TaskModel getOriginalModel() {
        return mOriginalModel;
    }
    
    /**
     * Cancel exits without saving and Done saves and exits; true is returned for any id.
     */
    private boolean onActionBarItemClicked (int itemId) {
        switch (itemId) {
        case R.id.action_cancel:
            mOnDone.setDoneCode(DONE_EXIT);
            mOnDone.run();
            break;
        case R.id.action_done:
            mOnDone.setDoneCode(DONE_EXIT | DONE_SAVE);
            mOnDone.run();
            break;
        }
   
        return true;
    }
    
    private void enableDoneButton() {
        // The fields are null until onCreateView has run, for example when text callbacks fire
        // early.
        if ((mDoneButton == null) || (mDoneButtonText == null) || mTaskTitleEditText == null) {
            return;
        }
        
        boolean isEnableButton = false;
        
        if (!mNewTask) {
            // edit. 
            if (mOriginalModel == null) {
                isEnableButton = false;
                
            } else {                
                String originalTitle = mOriginalModel.getTitle();
                String title = mTaskTitleEditText.getText().toString();
                
                // Example with original title "Buy": typed "Buy" with checkButtonEnable() 0 gives
                // disabled; "Buy milk" gives enabled; "   " stays disabled whatever else changed.
                if( title.trim().length() > 0 && 
                   (!TextUtils.equals(originalTitle, title) || mView.checkButtonEnable() == 1)) 
                    isEnableButton = true;
                else 
                    isEnableButton = false;
            }
        } else {
            // add. title 체크
        	if (mTaskTitleEditText != null && mTaskTitleEditText.getText().toString().trim().length() > 0)
        			isEnableButton = true;
        	else
        		isEnableButton = false;
        }
        
        if (isEnableButton) {
            mDoneButton.setEnabled(true);
            mDoneButtonText.setEnabled(true);
        } else {
            mDoneButton.setEnabled(false);
            mDoneButtonText.setEnabled(false);
        }
    }
    
    public EditTaskView getTaskView() {
        return mView;
    }
    
    class Done implements EditTaskHelper.EditDoneRunnable {
        private int mCode = -1;
        
        @Override
        public void setDoneCode(int code) {
            mCode = code;
        }
        
        @Override
        public void run() {
            // setModelFromUI runs first so the written model matches the widgets; new tasks are
            // inserted and existing ones are updated by id.
            if ((mCode & DONE_SAVE) != 0) {
                mView.setModelFromUI();
                if (mNewTask) {
                    new ASyncDbHelper(mContext, new ASyncDbHelper.onDbHelperCb() {
                        @Override public void onStart() {/*do nothing*/}
                        @Override
                        public void onEnd() {
                            Toast.makeText(mContext, R.string.saved_task_message, Toast.LENGTH_SHORT).show();
                            // 리마인더가 설정되어 있으면 리마인더 관련 토스트 메시지를 띄워준다.
                            if(mView.getTaskModel().getAlarmMinutes() != -1 
                                    && mView.getTaskModel().getAlarmState() != 0) {
                                Toast.makeText(mContext, R.string.past_reminder_time_message, Toast.LENGTH_SHORT).show();
                            }
                            Controller.getInstance().sendEvent(getActivity(), 16384L);
                        }
                        
                    }).doInsert(mView.getTaskModel());                    
                } else {
                    new ASyncDbHelper(mContext, new ASyncDbHelper.onDbHelperCb() {
                        @Override public void onStart() {/*do nothing*/}
                        @Override
                        public void onEnd() {
                            Toast.makeText(mContext, R.string.saved_task_message, Toast.LENGTH_SHORT).show();
                            
                            // 리마인더가 설정되어 있으면 리마인더 관련 토스트 메시지를 띄워준다.
                            if(mView.getTaskModel().getAlarmMinutes() != -1 
                                    && mView.getTaskModel().getAlarmState() != 0) {
                                Toast.makeText(mContext, R.string.past_reminder_time_message, Toast.LENGTH_SHORT).show();
                            }
                            
                            Controller.getInstance().sendEvent(getActivity(), 16384L);
                        }
                        
                    }).doUpdateTask(mView.getTaskModel().getId(), mView.getTaskModel().getContentValues());                    
                }
                // Stored right away, without waiting for onEnd of the async write.
                PreferenceUtils.setPreferences(mContext, "currentlistid", mView.getTaskModel().getListId());
            }
            
            if ((mCode & DONE_EXIT) != 0) {
                Activity activity = getActivity();
                
                // getActivity is null once the fragment is detached, so finish is skipped then.
                if (activity != null) {
                    activity.finish();
                }
            }
                        
            // Hides the soft keyboard and clears focus on every run, whatever the code.
            View focusedView = mContext.getCurrentFocus();
            if (focusedView != null) {
                SoftKeyUtils.hideSoftKeyInput(getActivity(), focusedView);                
                focusedView.clearFocus();
            }
        }
    }
}

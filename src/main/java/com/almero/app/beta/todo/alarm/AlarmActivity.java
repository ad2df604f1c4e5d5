/*
 * Shows a reminder dialog for a task whose id arrives under ALARM_TASKID in the launching intent,
 * and briefly wakes the screen. Each intent, whether from onCreate or a later onNewIntent, runs an
 * asynchronous query through ASyncDbHelper. When the query ends, the task's alarm state is saved
 * as 1 and an AlarmDialog opens. mDialogCnt counts open dialogs so the activity finishes only
 * after the last one is answered. An intent without a task id, or a query that finds nothing,
 * finishes the activity at once.
 */
package com.almero.app.beta.todo.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ScrollView;
import android.widget.TextView;

import com.almero.app.beta.todo.ASyncDbHelper;
import com.almero.app.beta.todo.Controller;
import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TaskModel;

import java.util.ArrayList;
import java.util.List;

public class AlarmActivity extends Activity {
    private static boolean DEBUG = false;
    private static final String TAG = "AlarmActivity";
    public static final String ALARM_TASK_TITLE = "alarm_task_title";
    public static final String ALARM_TASK_ALARM_TIME = "alarm_task_alarm_time";
    public static final String ALARM_TASK_NOTIFICATION_ID = "alarm_task_notification_id";
    public static final String ALARM_TASK_ALARM_STATE = "alarm_task_alarm_state";
    
    public static final String ALARM_TASKID = "alarm_taskid";
    
    /**
     * Static, so it is shared by every instance in the process; onCreate resets it to null so a
     * fresh activity creates and acquires its own lock.
     */
    private static PowerManager.WakeLock mWakeLock;

    /**
     * Raised once for each dialog shown and lowered by each button handler; the activity finishes
     * when it drops back to 0.
     */
    private int  mDialogCnt = 0;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) Log.d(TAG, "onCreate");
        // Without this reset, a lock left over from an earlier instance would stop acquireWakeLock
        // from waking the screen again.
        mWakeLock = null;
        alert(getIntent());
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        if (DEBUG) Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        alert(intent);
    }

    private void alert(Intent intent) {
    	String TaskId = null;
    	
        if (intent != null) { 
            Bundle extra = intent.getExtras();
            if (extra != null) {
            	if(extra.containsKey(ALARM_TASKID))
    	            TaskId = extra.getString(ALARM_TASKID);
            }
        }
        if (TaskId == null) {
        	finish();
        } else {
            if (DEBUG) Log.d(TAG, "TaskID = " + TaskId);
            acquireWakeLock();
            // Final so the callback can read it; the query fills it, and onEnd uses only its first
            // element.
            final List<TaskModel> al = new ArrayList<TaskModel>();
            al.clear();
            
        	ASyncDbHelper alarmASyncDbHelper = new ASyncDbHelper(this, new ASyncDbHelper.onDbHelperCb() {
				
				@Override
				public void onStart() {
				}
				
				@Override
				public void onEnd() {
					// Runs after the query. An empty result means the task is gone, so the
					// activity closes instead of showing a dialog.
					if(al.size() > 0) {
						TaskModel updatetask = al.get(0);
						// The alarm state is saved as 1 before the dialog appears, so the stored
						// row records that the alarm was shown even if no button is pressed.
						updatetask.setAlarmState(1);
						
		    			ASyncDbHelper asdh = new ASyncDbHelper(AlarmActivity.this, null);
		    			asdh.doUpdateTask(updatetask.getId(), updatetask.getContentValues());
		    			
		                new AlarmDialog(AlarmActivity.this, al.get(0)).show();
		                mDialogCnt++;
					} else {
						AlarmActivity.this.finish();
					}
				}
			});
            alarmASyncDbHelper.doQueryTask(TaskId, al, 10);
        }
    }

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and acquire(5000) lets the
     * lock lapse by itself after 5 seconds. Only the first call after onCreate acquires; later
     * calls do nothing while the field is non-null.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            mWakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(
                    (PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | 
                            PowerManager.ON_AFTER_RELEASE), TAG);
            mWakeLock.acquire(5000);
        }        
    }
    
    private void releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * A dialog that cannot be cancelled. Each button dismisses it and lowers mDialogCnt, and the
     * positive button also completes the task.
     */
    class AlarmDialog extends AlertDialog {
        
        public AlarmDialog(Context context, final TaskModel task) {
            super(context);
            final TaskModel alarmTaskModel = task;
            String completed_btn_label = AlarmActivity.this.getResources().getString(R.string.dialog_btn_completed);
            String dolater_btn_label = AlarmActivity.this.getResources().getString(R.string.dialog_btn_dolater);
            String title_label = AlarmActivity.this.getResources().getString(R.string.dialog_alarm_title);

            ScrollView contentView = (ScrollView) LayoutInflater.from(getContext()).inflate(R.layout.task_alarm_dialog_view, null);
            TextView alarmTimeTextView = (TextView)contentView.findViewById(R.id.task_alarm_time);
            TextView alarmTitleTextView = (TextView)contentView.findViewById(R.id.task_alarm_title);

            // The alarm value is used as an instant in milliseconds; passing it as both range ends
            // yields one weekday, date and time string.
            long alarmTime = task.getAlarmMinutes();
            String alarmTimeString = DateUtils.formatDateRange(getApplicationContext(), alarmTime, alarmTime,
                    DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_SHOW_TIME |
                    DateUtils.FORMAT_SHOW_WEEKDAY);
            alarmTimeTextView.setText(alarmTimeString);
            alarmTitleTextView.setText(task.getTitle());
            setTitle(title_label);
            setView(contentView);
            // The back key cannot close the dialog; mDialogCnt is lowered only in the button
            // handlers, so another way of dismissing it would leave the count too high and the
            // activity open.
            setCancelable(false);
            
            setButton(DialogInterface.BUTTON_POSITIVE, completed_btn_label, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The notification was posted with the task's database id as its id, so
                    // parsing that id cancels the matching notification; a non-numeric value
                    // throws NumberFormatException.
                    int dbid = Integer.parseInt(alarmTaskModel.getDbId());
                    AlarmNotification.getInstance(getApplicationContext()).cancel(dbid);
                    
                    
                    // Sets the alarm state to 2 and the status to completed with the current time,
                    // then writes the whole row back through getContentValues.
                    alarmTaskModel.setAlarmState(2);
                    alarmTaskModel.setStatus("completed");
                    alarmTaskModel.setCompleted(System.currentTimeMillis());
                    alarmTaskModel.dump();
                    ASyncDbHelper asdh = new ASyncDbHelper(getApplicationContext(), null);
                    asdh.doUpdateTask(alarmTaskModel.getId(), alarmTaskModel.getContentValues());
                    Controller.getInstance().sendEvent(getApplicationContext(), 65536L);
                    AlarmDialog.this.dismiss();
                    mDialogCnt--;
                    if(mDialogCnt == 0)
                    	finish();
                }
            });
            
            // Do later only closes the dialog: the task row and its notification are left
            // untouched.
            setButton(DialogInterface.BUTTON_NEGATIVE, dolater_btn_label, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AlarmDialog.this.dismiss();
                    mDialogCnt--;
                    if(mDialogCnt == 0)
                    	finish();
                }
            });

            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }
    }  
}

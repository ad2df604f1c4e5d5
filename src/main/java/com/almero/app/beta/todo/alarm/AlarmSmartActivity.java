/*
 * Shows the tasks picked for the smart alarm as a dialog, or closes at once when it is given
 * SMARTALARM_FINISH_ACTION. Otherwise onCreate starts an asynchronous query that fills
 * mTaskModelList, and its onEnd callback shows a dialog of the task titles. Tapping a title opens
 * that task's detail view. Snooze dismisses notification 0, the settings button opens the smart
 * alarm settings screen, and cancelling the dialog only closes the activity.
 */
package com.almero.app.beta.todo.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.almero.app.beta.todo.ASyncDbHelper;
import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TaskModel;
import com.almero.app.beta.todo.detailview.DetailViewActivity;

import java.util.ArrayList;
import java.util.List;

public class AlarmSmartActivity extends Activity {
	private static final String TAG="AlarmSmartActivity";
	private static boolean DEBUG=false;
	private static final String SMARTALARM_FINISH_ACTION="com.almero.app.beta.todo.smartalarm_finish_action";
	/**
	 * Filled by doQuerySmartAlarmTask, and the dialog's positions index straight into it, so it
	 * must keep its order while the dialog is shown.
	 */
	List<TaskModel> mTaskModelList = new ArrayList<TaskModel>();
	


	public  void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The early return skips the query, so no dialog appears when this action only asks for
		// the notification to be closed.
		if(getIntent().getAction() != null && getIntent().getAction().equals(SMARTALARM_FINISH_ACTION)) {
			AlarmNotification.getInstance(AlarmSmartActivity.this).cancel(0);
			finish();
			return;
		}

		mTaskModelList.clear();

		ASyncDbHelper dbHelper = new ASyncDbHelper(this, new ASyncDbHelper.onDbHelperCb(){
			public void onStart() {	}
			// Titles are added in list order, so dialog position n maps back to
			// mTaskModelList.get(n).
			public void onEnd() {	
				final ArrayList<String> items = new ArrayList<String>();
				items.clear();
				for(TaskModel item:mTaskModelList){			
					items.add(item.getTitle());
				}		
				showSmartAlarmDialog(items.toArray(new String[items.size()]));	
			}});
		dbHelper.doQuerySmartAlarmTask(mTaskModelList);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Handles the finish action when it is delivered to an instance that is already running
		// rather than to a new one.
		if(intent.getAction() != null && intent.getAction().equals(SMARTALARM_FINISH_ACTION)) {
			AlarmNotification.getInstance(AlarmSmartActivity.this).cancel(0);
			finish();
		}
	}

	private void showSmartAlarmDialog(final String[] items){
		String smartalarm_setting = getResources().getString(R.string.smartalarm_button_setting);
		String smartalarm_snooze = getResources().getString(R.string.smartalarm_button_snooze);
		String title = getResources().getString(R.string.preferences_smartalarm_dialog);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);	
		builder.setTitle(title);
		builder.setCancelable(true);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			// which is the tapped row's position, which is also its index in mTaskModelList.
			public void onClick(DialogInterface dialog, int which) {
				if(DEBUG) Log.d(TAG, "setSmartAlarm id=" + mTaskModelList.get(which).getId());
				if(DEBUG) Log.d(TAG, "setSmartAlarm title=" + mTaskModelList.get(which).getTitle());
				Intent viewIntent = new Intent( Intent.ACTION_VIEW );
				viewIntent.setClass(getApplicationContext(),DetailViewActivity.class);
				viewIntent.putExtra("detailview_taskid", mTaskModelList.get(which).getId());
				// SINGLE_TOP reuses a detail view already on top, and REORDER_TO_FRONT brings an
				// existing one forward instead of stacking a new one.
				viewIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(viewIntent);
				finish();								
			}
		});		
		// Snooze only dismisses the notification and leaves the repeating smart alarm as set, so
		// it fires again at the next period.
		builder.setNegativeButton(smartalarm_snooze, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				AlarmNotification.getInstance(AlarmSmartActivity.this).cancel(0);
				finish();
			}
		});		
		builder.setPositiveButton(smartalarm_setting, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// The settings screen is named by class name string, so renaming that class breaks
				// this button without a compile error.
				ComponentName toActivity = new ComponentName(AlarmSmartActivity.this, "com.almero.app.beta.todo.settings.SmartAlarmActivity");  
				Intent alarmSettingIntent = new Intent().setComponent(toActivity).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(alarmSettingIntent);
				AlarmNotification.getInstance(AlarmSmartActivity.this).cancel(0);
				finish();
			}
		}); 
		// Back or an outside touch only closes the activity; notification 0 stays shown.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			public void onCancel(DialogInterface arg0) {
				finish();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();	
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
}

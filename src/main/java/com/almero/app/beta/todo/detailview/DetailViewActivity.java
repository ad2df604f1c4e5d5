/*
 * Shows one task's details in a single fragment pane, picking the task from the launching intent's
 * extras. Both onCreate and onNewIntent read the task id and the alarm notification id from the
 * extras and cancel that notification when an id is given. They then finish when both ids are
 * missing, or else place a new DetailViewFragment that takes the whole extras bundle as its
 * arguments. mTaskId and mId hold the ids currently shown, so a repeated intent for the same pair
 * is ignored.
 */
package com.almero.app.beta.todo.detailview;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.almero.app.beta.todo.AuthenticationUtils;
import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TaskUtils;
import com.almero.app.beta.todo.alarm.AlarmNotification;

public class DetailViewActivity extends Activity{
	private static final String TAG = "DetailViewActivity";
	
	public AuthenticationUtils.OnSyncUtilCb mSyncCallback;
    public AuthenticationUtils mAuthUtils;
	String mTaskId;
	String mId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		    setContentView(R.layout.detailview_layout);
		    
		    ActionBar detailView_actionbar = getActionBar();
		    detailView_actionbar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		    detailView_actionbar.setDisplayUseLogoEnabled(true);
		    detailView_actionbar.setTitle(getResources().getString(R.string.detailview_actionbar_title));
		    
		    // Rename the local default task list
            TaskUtils.getInstance().renameLocalDefaultList(getApplicationContext());
            
		    // When the intent has no extras, the activity stays open with the bare layout and no
		    // fragment.
		    if(getIntent() != null)
		    {
		        Bundle bundle = getIntent().getExtras(); 
	        
		        if(bundle != null)
		        {
		            mTaskId = bundle.getString("detailview_taskid");
		            // This string must parse as an int; a non-numeric value makes parseInt throw.
		            mId = bundle.getString("alarm_task_notification_id");
		            // cancel the alarm notification for this task
	            	if(mId != null) 
	        			AlarmNotification.getInstance(this).cancel(Integer.parseInt(mId));

		            // One id is enough: a notification id alone still opens the fragment.
		            if(mTaskId == null && mId ==null){
		                finish();
		            }else{
		                FragmentManager fm = getFragmentManager(); 
                        FragmentTransaction transaction = fm.beginTransaction();
                        DetailViewFragment fragment = new DetailViewFragment(); 
                        // The fragment receives the full extras bundle, not just the two ids.
                        fragment.setArguments(bundle);
                        transaction.replace(R.id.detailview_pane, fragment);
                        transaction.commit();
		            }

		        }
		    }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent != null) {
			String taskid = null;
			String id = null;
			Bundle bundle = intent.getExtras(); 

			if(bundle != null) {
				taskid = bundle.getString("detailview_taskid");
				id = bundle.getString("alarm_task_notification_id");

				// TextUtils.equals treats two nulls as equal, so an intent that repeats the pair
				// already shown, null/null included, does nothing, not even a second cancel.
				if((!TextUtils.equals(taskid, mTaskId)) || (!TextUtils.equals(id, mId))) {
					mTaskId = taskid;
					mId = id;
					if(mId != null) {
						AlarmNotification.getInstance(this).cancel(Integer.parseInt(mId));
					}

					// Finishing here closes the activity even though an earlier task is on screen.
					if(mTaskId == null && mId ==null){
						finish();
					}else{
						// The pane holds the fragment added earlier, if any; its delete dialog is
						// closed before that fragment is replaced.
						DetailViewFragment dialog = (DetailViewFragment) getFragmentManager().findFragmentById(R.id.detailview_pane);
						if (dialog != null) dialog.hideTaskDeleteDailog();
						FragmentManager fm = getFragmentManager();
						FragmentTransaction transaction = fm.beginTransaction();
						DetailViewFragment fragment = new DetailViewFragment(); 
						fragment.setArguments(bundle);
						transaction.replace(R.id.detailview_pane, fragment);
						transaction.commit();
					}
				}
			}
		}
	}
						
}

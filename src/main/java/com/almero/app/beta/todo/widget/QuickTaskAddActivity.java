/*
 * Shows a text-entry dialog over this activity and saves the typed title as a new task in the
 * widget's list; the widget's add button launches it. onCreate makes sure a default task list
 * exists, then builds and shows the dialog with OK disabled, and then reads the list id from the
 * widget's saved preference, using "view_all_task" if there is none. onTextChanged turns OK on
 * only while the trimmed text is non-empty. OK calls doInsertTask, which builds a TaskModel and
 * passes it to ASyncDbHelper. A successful OK, a cancel or onPause each close the dialog, hide the
 * keyboard where the listener does so, and finish the activity.
 */
package com.almero.app.beta.todo.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.almero.app.beta.todo.ASyncDbHelper;
import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.SoftKeyUtils;
import com.almero.app.beta.todo.TaskModel;
import com.almero.app.beta.todo.TaskUtils;
import com.almero.app.beta.todo.settings.PreferenceUtils;

public class QuickTaskAddActivity extends Activity implements TextWatcher {
    
	private String[] SUPPORT_MODEL =  {
			"IM-A830S",
			"IM-A830K",
			"IM-A830L",
			"IM-A830KE",
			"IM-A840S",
			"IM-A840SP",
			"IM-A850S",
			"IM-A850K",
			"IM-A850L",
			"IM-A860S",
			"IM-A860K",
			"IM-A860L",
			"IM-A870S",
			"IM-A870K",
			"IM-A870L",
			"IM-A880S"
    };
    /**
     * Static, so each onCreate overwrites it; onTextChanged, doInsertTask and onPause act on the
     * dialog created last.
     */
    private static AlertDialog mQuickTaskAddDialog;
    private EditText mTaskTitleEditText;
    /**
     * Holds -1 when the launching intent has no "appWidgetId" extra, which is the value of
     * AppWidgetManager.EXTRA_APPWIDGET_ID that the provider sets.
     */
    private int mWidgetId;
    /**
     * Set only at the end of onCreate; OK is disabled until text is typed, and clicks are handled
     * after onCreate returns, so doInsertTask always sees it set.
     */
    private String mListId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// for default 
        if(!TaskUtils.getInstance().isExistTaskList(getApplicationContext())) {
        	TaskUtils.getInstance().makeDefalutTaskList(getApplicationContext());
        }
        
	        // Passing null as the parent is fine here because the dialog, not a view group,
	        // becomes the view's container.
	        LayoutInflater factory = LayoutInflater.from(this);
	        final View textEntryView = factory.inflate(R.layout.dialog_input_layout, null);
	        
	        mTaskTitleEditText = (EditText) textEntryView.findViewById(R.id.text_input);
	        mTaskTitleEditText.addTextChangedListener(this);
	        
	        mQuickTaskAddDialog = new AlertDialog.Builder(this).setTitle(R.string.quick_task_add_dialog_title)
	                .setView(textEntryView)
	                .setCancelable(true)
	                .setPositiveButton(R.string.quick_task_add_dialog_input_button_label,
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int id) {
	                            // Add the title
	                            if(doInsertTask(mTaskTitleEditText)) {
	                                dialog.dismiss();
	                                SoftKeyUtils.hideSoftKeyInput(getApplicationContext(), mTaskTitleEditText);
	                                
	                                finish();
	                                
	                            }
	                        }
	            })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog) {
	                    dialog.dismiss();
	                    SoftKeyUtils.hideSoftKeyInput(getApplicationContext(), mTaskTitleEditText);
	                    
	                    finish();
	                }
	            })
	            .create();
	        
	        // The keyboard is requested only once the dialog is on screen, so the edit text has a
	        // window to attach to.
	        mQuickTaskAddDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		        @Override
				public void onShow(DialogInterface dialog) {
		        	SoftKeyUtils.showSoftKeyInput(getApplicationContext(), mTaskTitleEditText);
		        }
	        });
	        
	        mQuickTaskAddDialog.show();
	        
	        // getButton returns the button only after show(), so disabling OK must come after the
	        // show call.
	        mQuickTaskAddDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
	        
	        // Get list id
	        mWidgetId = getIntent().getIntExtra("appWidgetId", -1);
	        if (SkyToDoAppWidgetUtils.getListIdSharedPreference(mWidgetId, getApplicationContext()) != null) {
	            mListId = SkyToDoAppWidgetUtils.getListIdSharedPreference(mWidgetId, getApplicationContext());
	        } else {
	            // sub view all task
	            mListId = "view_all_task";   
	        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        
        // Leaving the screen throws the dialog and the activity away, so any typed text is lost
        // rather than restored.
        mQuickTaskAddDialog.cancel();
        finish();
    }
    @Override
	public void afterTextChanged(Editable s) {
		
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	/**
	 * Example: "   " trims to length 0 and keeps OK disabled, while " a" trims to "a" and enables
	 * it.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		String taskTitle = mTaskTitleEditText.getText().toString();
		
		if(taskTitle==null) {
			mQuickTaskAddDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
		} else {
			
			if(taskTitle.trim().length()<=0) {
				mQuickTaskAddDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
			} else {
				mQuickTaskAddDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
			}
		}
		
	}
	
    /**
     * Returns true once the insert is handed to ASyncDbHelper, without waiting for onEnd; the
     * caller then finishes the activity.
     */
    private boolean doInsertTask(EditText input) {
    	boolean ret = false;
    	
    	String taskTitle = input.getText().toString();
    	
    	if(taskTitle==null || taskTitle.trim().equals("")) {
    		return ret;
    	}
    	
    	mQuickTaskAddDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
    	
		if(taskTitle!=null) {
			TaskModel task = TaskModel.getSimpleModelByListId(taskTitle, getApplicationContext(), mListId);
			// The callbacks use the application context, which stays valid after this activity has
			// finished.
			new ASyncDbHelper(getApplicationContext(), new ASyncDbHelper.onDbHelperCb() {
				
				@Override
				public void onStart() {
					
				}
				
				@Override
				public void onEnd() {
					// Sets "isneedreload" so other screens know the task data has changed and
					// should be reloaded.
					PreferenceUtils.setPreferences(getApplicationContext(), "isneedreload", true);
					Toast.makeText(getApplicationContext(), R.string.saved_task_message, Toast.LENGTH_SHORT).show();

				}
			}).doInsert(task);
			
			ret = true;
		} 
		
		return ret;
	}
}

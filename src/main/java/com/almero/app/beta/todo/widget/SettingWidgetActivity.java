/*
 * Lets the user choose which task list a widget shows. onCreate loads the ordered map of list ids
 * to names and works out the widget's current list id, using "view_all_task" if none is saved.
 * onResume shows a single-choice dialog with that list preselected, and tapping a row only records
 * the choice. OK saves the chosen id for the widget through SkyToDoAppWidgetUtils, then broadcasts
 * the package's TASKS_CHANGED_ACTION with the widget id. A cancel or onPause closes the dialog and
 * finishes the activity.
 */
package com.almero.app.beta.todo.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TaskUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class SettingWidgetActivity extends Activity {
	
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

	private int mWidgetId;
	
	private String mListId;
	/**
	 * The row the dialog starts on (the widget's current list, else row 0) until the user taps a
	 * row.
	 */
	private String mSelectedListId = "";
	private String mSelectedListString = "";
	
	private int mCurrentListPosition;
	private AlertDialog mAlert;
	
	private SharedPreferences mListIdsPreference;
	private String preferenceName = "list_id_preference";
	
	/**
	 * A LinkedHashMap, so its iteration order becomes the order of the dialog's rows.
	 */
	private LinkedHashMap<String, String> mListnames;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mListnames = TaskUtils.getInstance().getListNamesByOrder(getApplicationContext(), true);
        
        // Reads the "appWidgetId" extra that the provider sets on the settings intent, or -1 if it
        // is missing.
        mWidgetId = getIntent().getIntExtra("appWidgetId", -1);
        if (SkyToDoAppWidgetUtils.getListIdSharedPreference(mWidgetId, getApplicationContext()) != null) {
            mListId = SkyToDoAppWidgetUtils.getListIdSharedPreference(mWidgetId, getApplicationContext());
        } else {
            // sub view all task
            mListId = "view_all_task";   
        }
        
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
			showChooseListDialog(mListnames);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        mWidgetId = getIntent().getIntExtra("widget_id", -1); // Widget Id 받아오기
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// mAlert is assigned in showChooseListDialog, which onResume calls, and onResume always
		// comes before onPause.
		mAlert.cancel();
		finish();
	}
	
	/**
	 * Copies the map into parallel key and value arrays, so row k shows values[k] and selects
	 * keys[k]; the map must be non-empty, because keys[0] is read without a check.
	 */
	private void showChooseListDialog(LinkedHashMap<String, String> map) {
        final String keys[] = new String[map.size()];
        final String values[] = new String[map.size()];

        int i = 0;
        for(Map.Entry<String, String> entry : map.entrySet()) {
            keys[i] = entry.getKey();
            values[i] = entry.getValue();

            i++;
        }
        
        final Resources r = getResources();
        final String okLabel = r.getString(android.R.string.ok);
        final String dialogTitle = r.getString(R.string.dialog_choose_category);
        
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        
        ab.setTitle(dialogTitle);
        ab.setCancelable(true);
        
        // Falls back to row 0 when the widget's list id is not among the keys, and OK then saves
        // row 0's id.
        mCurrentListPosition = 0;
        mSelectedListId = keys[0];
        // Example: with keys {"a","view_all_task","b"} and mListId "view_all_task", row 1 is
        // preselected and mSelectedListId becomes "view_all_task".
        for(int k=0; k<keys.length; k++) {
        	if(TextUtils.equals(mListId, keys[k])) {
        		mCurrentListPosition = k;
                mSelectedListId = keys[k];      	                        		
        		break;
        	}
        }
        
        // A tap only changes the selection in memory; nothing is saved until OK.
        ab.setSingleChoiceItems(values, mCurrentListPosition, 
        		new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                    	mSelectedListId = keys[which];
                        mSelectedListString = values[which];
                    }
                });
        
        ab.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            	// If the user never tapped a row, this saves the id of the preselected row.
            	SkyToDoAppWidgetUtils.setListIdSharedPreference(mWidgetId, mSelectedListId, SettingWidgetActivity.this);
            	
            	// Broadcast
                Intent tasksChangedIntent = new Intent();
                // The same action string that SkyToDoAppWidgetProvider.taskChangedAction
                // broadcasts, but this one also carries the widget id.
                tasksChangedIntent.setAction(getApplicationContext().getPackageName() + ".TASKS_CHANGED_ACTION");
                tasksChangedIntent.putExtra("appWidgetId", mWidgetId);               
                getApplicationContext().sendBroadcast(tasksChangedIntent);

                dialog.dismiss();
                finish();                
            }
        });
        
        ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
			public void onCancel(DialogInterface dialog) {
                dialog.dismiss();                   
                finish();
            }
        });
        
        mAlert = ab.create();
        // Touching outside the dialog does not dismiss it, but Back still cancels it because
        // setCancelable(true) is set.
        mAlert.setCanceledOnTouchOutside(false);
        mAlert.show();
    }
}

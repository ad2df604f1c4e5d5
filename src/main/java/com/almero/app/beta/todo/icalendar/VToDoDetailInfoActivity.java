/*
 * Shows a to-do item passed in through intent extras (summary, description, due, priority) as a
 * read-only detail screen, and lets the user save it as a new task. onCreate fills a TaskModel
 * from the extras, then asks ASyncDbHelper to load the task lists into a local list. Its onEnd
 * callback rebuilds the scroll view: title, D-day badge, list name, notes, deadline and importance
 * rows. The save action runs VToDoSavingTask, which shows a progress dialog, takes the list and
 * account from preferences, inserts the model, then sets a reload flag and shows a toast. The
 * display callback and the saving task share mModel.
 */
package com.almero.app.beta.todo.icalendar;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.beta.todo.ASyncDbHelper;
import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TaskListModel;
import com.almero.app.beta.todo.TaskModel;
import com.almero.app.beta.todo.TaskUtils;
import com.almero.app.beta.todo.settings.PreferenceUtils;

import java.util.ArrayList;

public class VToDoDetailInfoActivity extends Activity {
	private static final String TAG = "VToDoDetailInfoActivity";
	private static final boolean DEBUG = false;
	
	/**
	 * Built only from the intent extras; a field whose extra is missing or empty is never set, so
	 * both the view and the saved task see whatever TaskModel holds for it.
	 */
	private TaskModel mModel;
	/**
	 * Stays null until Save is chosen, and each Save press replaces it; onDestroy reads it to
	 * dismiss the dialog.
	 */
	private VToDoSavingTask mSavingTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar action = getActionBar();
		action.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		action.setDisplayUseLogoEnabled(true);
		action.setTitle(R.string.detailview_actionbar_title);

		setContentView(R.layout.vtodo_detail_info);
		
		mModel = new TaskModel();
		
		Intent intent = getIntent();
		String title = intent.getStringExtra("summary");
		// An empty string counts as absent, so the title stays unset and the view later shows the
		// no-title text.
		if (title != null && !title.equals("")) mModel.setTitle(title);
		
		String description = intent.getStringExtra("description");
		if (description != null && !description.equals("")) mModel.setNotes(description);
		
		// -1 marks "no due date" here, and onEnd tests the same value to hide the D-day badge and
		// the deadline row.
		long deadline = intent.getLongExtra("due", -1);
		if (deadline != -1) mModel.setDue(deadline);
		
		// -1 leaves the priority unset. The importance row treats only 0 as normal, and the title
		// turns the importance colour only at 1.
		int priority = intent.getIntExtra("priority", -1);
		if (priority != -1) mModel.setPriority(priority);
		
		Log.d(TAG, "title = " + title);
		Log.d(TAG, "description = " + description);
		Log.d(TAG, "deadline = " + deadline);
		Log.d(TAG, "priority = " + priority);
		
		// doQueryList fills this list before onEnd runs, and onEnd searches it for the default
		// list's title.
		ArrayList<TaskListModel> lists = new ArrayList<TaskListModel>();
		lists.clear();
		
		new ASyncDbHelper(this, new ASyncDbHelper.onDbHelperCb() {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd() {
				LinearLayout scrollView = (LinearLayout) findViewById(R.id.scroll_view);
				// Cleared first so every row below is built again from scratch each time the
				// callback ends.
				scrollView.removeAllViews();

				//Set model info - detailview_title part
				View detailInfoItem = getLayoutInflater().inflate(R.layout.vtodo_detail_info_item , null);
				
				TextView title = (TextView)detailInfoItem.findViewById(R.id.detailview_title);
				String titleText = mModel.getTitle();
				if (titleText == null || titleText.trim().length() == 0)
					titleText =getResources().getString(R.string.notitle);
				title.setText(titleText);

				boolean isCompleted = TextUtils.equals(mModel.getStatus(), "completed");
				if (isCompleted)
					title.setTextColor(getResources().getColor(R.color.list_text_dim));
				else if (mModel.getPriority() == 1)
					title.setTextColor(getResources().getColor(R.color.list_text_importance));

				TextView dDay = (TextView)detailInfoItem.findViewById(R.id.detailview_d_day);
				
		    	// Today's date at midnight UTC, the reference point for the day count.
		    	// normalize(true) ignores the DST flag when it turns the fields back into millis.
		    	Time today_time = new Time(Time.TIMEZONE_UTC);
		    	today_time.set(System.currentTimeMillis());
		    	today_time.hour = 0;
		    	today_time.minute = 0;
		    	today_time.second = 0;
		    	long skewedNow = today_time.normalize(true);
				long itemDate = mModel.getDue();
				long completedDate = mModel.getCompleted();
				// Integer division truncates toward zero. A due time three days after today's
				// midnight gives 3, shown as "D-3", and one day before gives -1, shown as "D+1". A
				// due time 12 hours before midnight also gives 0, so it shows "D-day". The
				// completed-date branch applies only when there is no due date, and the badge
				// below needs a due date, so a shown badge always counts from the due date.
				int dday = (int) (itemDate == -1 ? ((completedDate - skewedNow) / (24 * 60 * 60 * 1000)) : ((itemDate - skewedNow) / (24 * 60 * 60 * 1000)));
				if (!isCompleted && itemDate != -1) {
					dDay.setVisibility(View.VISIBLE);
					if (dday == 0) {
						dDay.setBackgroundResource(R.drawable.d_day);
						dDay.setText("D-day");
					} else if (dday > 0) { 
						dDay.setBackgroundResource(R.drawable.d_minus);
						dDay.setText("D-" + dday);
					} else {
						dDay.setBackgroundResource(R.drawable.d_plus);
						dDay.setText("D+" + (dday * -1));
					}
				}
				
				scrollView.addView(detailInfoItem);

				// List
				View listItem = getLayoutInflater().inflate(R.layout.detailview_item , null);
				
				final TextView viewitem_text1 = (TextView)listItem.findViewById(R.id.viewitem_text1);
				viewitem_text1.setText(R.string.detailview_item1);
				final TextView viewitem_text2 = (TextView)listItem.findViewById(R.id.viewitem_text2);
				
				String list = "";
				// The list that saving uses: the stored default list, else the default local list.
				String savedDefaultListId = PreferenceUtils.getSharedPreferences(getApplicationContext()).getString("dbdefaultlistid", null);
				if (savedDefaultListId == null)
					savedDefaultListId = TaskUtils.getInstance().db_get_defaultlocallistId(VToDoDetailInfoActivity.this);
				// Matches list ids against the same default list that saving uses, so the name
				// shown is the list the task will land in. The last match wins. With no match, or
				// an empty list, the row shows an empty string.
				for (int i=0; i<lists.size(); i++) {
					if (TextUtils.equals(lists.get(i).getId(), savedDefaultListId)) {
						list = lists.get(i).getTitle();
					}
				}
				viewitem_text2.setText(list);

				scrollView.addView(listItem);

				// The notes row is added only when the notes are not blank, so whitespace-only
				// notes show nothing.
				if (mModel.getNotes() != null && mModel.getNotes().trim().length() > 0) {
					// Memo
					View memoItem = getLayoutInflater().inflate(R.layout.detailview_item , null);
					
					final TextView memo_text1 = (TextView)memoItem.findViewById(R.id.viewitem_text1);
					memo_text1.setText(R.string.detailview_item2);

					final TextView memo_text2 = (TextView)memoItem.findViewById(R.id.viewitem_text2);
					memo_text2.setText(mModel.getNotes());

					scrollView.addView(memoItem);
				}

				if (mModel.getDue() != -1) {
					// Deadline
					View deadlineItem = getLayoutInflater().inflate(R.layout.detailview_item , null);
					
					final TextView deadline_text1 = (TextView)deadlineItem.findViewById(R.id.viewitem_text1);
					deadline_text1.setText(R.string.detailview_item3);

					final TextView deadline_text2 = (TextView)deadlineItem.findViewById(R.id.viewitem_text2);
					// FORMAT_UTC formats the due millis in UTC, the same zone used for the day
					// count, so the date and the badge agree.
					int dateFormatFlag = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_UTC;
					String deadline = DateUtils.formatDateTime(getApplicationContext(), mModel.getDue(), dateFormatFlag);
					deadline_text2.setText(deadline);

					scrollView.addView(deadlineItem);
				}

				// Important
				View itemImpt = getLayoutInflater().inflate(R.layout.detailview_item , null);
				
				final TextView impt_text1 = (TextView)itemImpt.findViewById(R.id.viewitem_text1);
				impt_text1.setText(R.string.detailview_item5);

				final TextView impt_text2 = (TextView)itemImpt.findViewById(R.id.viewitem_text2);
				// Only 0 shows the normal value; any other value shows the important one.
				if (mModel.getPriority() == 0)
					impt_text2.setText(R.string.detailview_item5_normal);
				else
					impt_text2.setText(R.string.detailview_item5_important);

				scrollView.addView(itemImpt);
				
			}

		}).doQueryList(lists);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.vtodo_detail_info_title_bar, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Save inserts mModel as a new task in the background. Home closes the screen without
	        // saving.
	        case R.id.info_action_save:
	        	mSavingTask = new VToDoSavingTask();
	        	mSavingTask.execute();
	            return true;
            case android.R.id.home:
                finish();
                return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onDestroy() {
		// The dialog goes with its screen; a save that ends later finds it dismissed already.
		if (mSavingTask != null) mSavingTask.mSavingProgressDialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * A raw AsyncTask with Object parameters. The dialog is created in onPreExecute and dismissed
	 * in onPostExecute, both on the UI thread.
	 */
	private class VToDoSavingTask extends AsyncTask {
		private ProgressDialog mSavingProgressDialog;
		
		@Override
		protected void onPreExecute() {
			mSavingProgressDialog = new ProgressDialog(VToDoDetailInfoActivity.this);
			mSavingProgressDialog.setTitle(R.string.task_data_saving_dialog_title);
			mSavingProgressDialog.setMessage(getResources().getString(R.string.task_data_saving_dialog_message));
			mSavingProgressDialog.setCanceledOnTouchOutside(false);
			mSavingProgressDialog.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Reads the preference keys on the background thread. When the account type or name
			// was never stored, it stays null and is saved as null.
			String listId = PreferenceUtils.getSharedPreferences(getApplicationContext()).getString("dbdefaultlistid", null);
			String listAccountType = PreferenceUtils.getSharedPreferences(getApplicationContext()).getString("defaultlistaccounttype", null);
			String listAccountName = PreferenceUtils.getSharedPreferences(getApplicationContext()).getString("accountName", null);

			// This is the same fallback as the display's list lookup. It keeps the saved list and
			// the shown list name the same.
			if (listId == null) {
				listId = TaskUtils.getInstance().db_get_defaultlocallistId(getApplicationContext());
			}
			
			mModel.setListId(listId);
			mModel.setAccountType(listAccountType);
			mModel.setAccountName(listAccountName);
			
			// The insert goes through the content resolver off the UI thread. Nothing checks its
			// outcome, so the saved message below is always shown.
			TaskUtils.getInstance().db_insert_task(getContentResolver(), mModel);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			mSavingProgressDialog.dismiss();
			// Sets isneedreload to true after the insert. The activity stays open afterwards, so
			// the user must leave it with Home or Back.
			PreferenceUtils.setPreferences(getApplicationContext(), "isneedreload", true);
			Toast.makeText(VToDoDetailInfoActivity.this, R.string.vtodo_info_saved_message, Toast.LENGTH_SHORT).show();
		}
		
	}

}

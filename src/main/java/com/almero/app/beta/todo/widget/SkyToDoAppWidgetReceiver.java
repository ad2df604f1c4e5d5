/*
 * Keeps the task widgets in step with the task provider and turns taps on widget rows into task
 * actions. On the first broadcast in a process it registers a content observer, which sends a
 * tasks-changed broadcast whenever tasks change. For that action loadTask starts one CursorLoader
 * per widget, and onLoadComplete stores the loaded rows in the static map under the widget id,
 * refreshes the list and rewrites the header counts and title. Item and checkbox clicks find their
 * task by row position in that map; if the map has no entry yet they start loads and re-send the
 * same click 200 ms later.
 */
package com.almero.app.beta.todo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.almero.app.beta.todo.ASyncDbHelper;
import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TaskModel;
import com.almero.app.beta.todo.TaskUtils;
import com.almero.app.beta.todo.alarm.AlarmNotification;
import com.almero.provider.beta.todo.SkyToDo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SkyToDoAppWidgetReceiver extends BroadcastReceiver implements Loader.OnLoadCompleteListener<Cursor> {

	/**
	 * Extra key for the row position; the service's factory puts the same literal into each row's
	 * fill-in intents.
	 */
	private static final String EXTRA_TASK_LIST_POSITION = "taskListPosition";
	private static final boolean DEBUG = false;
	private static final String TAG = SkyToDoAppWidgetReceiver.class.getSimpleName();
	private static final String TASKS_CHANGED_ACTION = "com.almero.app.beta.todo.TASKS_CHANGED_ACTION";
	private static final String TASK_CHECKBOX_CLICKED_ACTION = "com.almero.app.beta.todo.TASK_CHECKBOX_CLICKED_ACTION";
	private static final String TASK_LIST_ITEM_CLICKED_ACTION = "com.almero.app.beta.todo.TASK_LIST_ITEM_CLICKED_ACTION";
	/**
	 * Tasks written with completed = 0 (see the checkbox branch) sort ahead of completed ones,
	 * which carry a timestamp; ties are then broken by priority, due, alarm and update time, each
	 * descending.
	 */
	private static final String TASK_ORDER_BY = "completed ASC, priority DESC, due DESC, alarmminutes DESC, updated DESC";
	/**
	 * Loaded rows keyed by the widget id as a string. Written only by onLoadComplete and read by
	 * the click branches and by the service's factory, so a row position means the same task in
	 * both places.
	 */
	public static HashMap<String, ArrayList<TaskModel>> mTaskModelHashMap = new HashMap<String, ArrayList<TaskModel>>();
	/**
	 * Static, so only the first receiver instance in the process registers the observer; that
	 * observer keeps using that instance's mContext.
	 */
	public static boolean isObserveLive = false; 

	private Context mContext;
	private LinkedHashMap<String, String> mListnames;

	private static final String[] TASKS_PROJECTION = new String[] {
		"_id", "kind", "id", "etag", "title",
		"updated", "selflink", "parent", "position",
		"notes", "status", "due", "completed",
		"deleted", "hidden", "listid",
		"alarmstate", "alarmminutes", "priority",
		"accounttype", "accountname",
	};

	@Override
	public void onReceive(final Context context, Intent intent) {
		if(!isObserveLive){
			Log.e("item_click", String.valueOf(isObserveLive));
			context.getContentResolver().registerContentObserver(SkyToDo.Tasks.CONTENT_URI, true, mObserver);
			isObserveLive = true;
		}
		// Must be set before any loadTask call, because loadTask and onLoadComplete read the
		// context only from this field.
		mContext = context;
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		final int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, SkyToDoAppWidgetProvider.class));
		String action = intent.getAction();
		Bundle extra = intent.getExtras();

		// -1 marks an extra that was not sent.
		int position = -1;
		int appWidget_id = -1;

		// Checks get() rather than relying on getInt, because getInt returns 0 for a missing key
		// and 0 is a real row position.
		if (extra != null && extra.get(EXTRA_TASK_LIST_POSITION) != null) {
			position = extra.getInt(EXTRA_TASK_LIST_POSITION);
		}

		if (extra != null && extra.get(AppWidgetManager.EXTRA_APPWIDGET_ID) != null) {
			appWidget_id = extra.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		}

		if (action.equals(TASKS_CHANGED_ACTION)) {
			// The factory sends this action with its own widget id, so only that widget reloads;
			// the observer's broadcast carries no id, so every widget reloads.
			if (extra != null && appWidget_id != -1) {
				loadTask(appWidget_id);
			} else {
				for (int widget_id : ids) {
					loadTask(widget_id);
				}
			}
		} else if (action.equals(TASK_LIST_ITEM_CLICKED_ACTION)) {
			ArrayList<TaskModel> taskModelList = mTaskModelHashMap.get(String.valueOf(appWidget_id));
			if (taskModelList == null) {
				// All widgets are reloaded, not only the clicked one, so one retry finds whichever
				// entry is missing.
				for (int widget_id : ids) {
					loadTask(widget_id);
				}
				final Intent taskListItemFillInIntent = new Intent(); 
				taskListItemFillInIntent.setAction(mContext.getPackageName() + ".TASK_LIST_ITEM_CLICKED_ACTION");
				taskListItemFillInIntent.putExtra(EXTRA_TASK_LIST_POSITION, position);
				taskListItemFillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidget_id);
				// Tasks are not loaded yet, so resend the click once loading has had time to finish
				Handler h = new Handler();
		        // The Handler binds to the looper of the thread running onReceive. After 200 ms
		        // the click is sent again; by then the map may hold this widget's rows.
		        h.postDelayed(new Runnable() {
		        	public void run() {
					    mContext.sendBroadcast(taskListItemFillInIntent); 
					}
				}, 200);
				
				return;
			}
			// A position past the end of the list is ignored, which can happen if a reload shrank
			// the list after the row was drawn.
			if (position < taskModelList.size()) {
				String taskId = taskModelList.get(position).getId();
				Intent launchDetailViewIntent = new Intent();
				launchDetailViewIntent.setClass(context, com.almero.app.beta.todo.main.MainActivity.class);
				launchDetailViewIntent.setAction(com.almero.app.beta.todo.main.MainActivity.DETAIL_ACTIVITY_LAUNCH_ACTION);
				launchDetailViewIntent.putExtra("detailview_taskid", taskId);
				launchDetailViewIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// The activity is started right away by sending a one-shot PendingIntent for the
				// detail view with this task's id.
				PendingIntent pi = PendingIntent.getActivity(context, 0, launchDetailViewIntent,
						PendingIntent.FLAG_ONE_SHOT);
				try {
					pi.send();
				} catch (PendingIntent.CanceledException e) {
				}
			}
		} else if (action.equals(TASK_CHECKBOX_CLICKED_ACTION)) {
			ArrayList<TaskModel> taskModelList = mTaskModelHashMap.get(String.valueOf(appWidget_id));
			if (taskModelList == null) {
				for (final int widget_id : ids) {
					loadTask(widget_id);
				}
				// Tasks are not loaded yet, so resend the checkbox click after a short delay
				final Intent checkboxClickFillInIntent = new Intent();
				checkboxClickFillInIntent.setAction(mContext.getPackageName() + ".TASK_CHECKBOX_CLICKED_ACTION");
				checkboxClickFillInIntent.putExtra(EXTRA_TASK_LIST_POSITION, position);
				checkboxClickFillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidget_id);
				Handler h = new Handler();
		        h.postDelayed(new Runnable() {
		        	public void run() {
					    mContext.sendBroadcast(checkboxClickFillInIntent); 
					}
				}, 200);
				
				return;
			}
			try{ //Let's cancel the alarm notification
				// The alarm is keyed by the task's numeric database id. Any exception, including a
				// position outside the list, ends the handling, so the status is not toggled.
				AlarmNotification.getInstance(mContext).cancel(Integer.valueOf(taskModelList.get(position).getDbId()));
			}catch(Exception e){
				e.printStackTrace();
				return;
			}
	
			if (position < taskModelList.size()) {
				String taskId = taskModelList.get(position).getId();

				boolean completed = false;
				if (TextUtils.equals(taskModelList.get(position).getStatus(), "completed")) {
					completed = true;
				}

				ContentValues cv = new ContentValues();
				// Example: a task in needsAction gets status completed and completed set to the
				// current millis; toggling it back stores needsAction and 0, which sorts it ahead
				// of completed tasks again.
				if (!completed) {
					cv.put("status", "completed");
					cv.put("completed", System.currentTimeMillis());
				} else {
					cv.put("status", "needsAction");
					cv.put("completed", 0);
				}

				// The update runs asynchronously; reloading every widget in onEnd refreshes rows
				// and counts once the new status is written.
				new ASyncDbHelper(context, new ASyncDbHelper.onDbHelperCb() {
					@Override
					public void onStart() {

					}

					@Override
					public void onEnd() {
						for (int widget_id : ids)
							loadTask(widget_id);
					}
				}).doUpdateTask(taskId, cv);
			}
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {

		}
	}

	/**
	 * Load tasks asynchronously from the content provider.
	 */
	public void loadTask(int appWidget_id) {
		String listId;
		// The list chosen for this widget, or all tasks when none has been stored.
		if(SkyToDoAppWidgetUtils.getListIdSharedPreference(appWidget_id, mContext) !=null){
			listId = SkyToDoAppWidgetUtils.getListIdSharedPreference(appWidget_id, mContext);
		}else{
			listId = "view_all_task";
		}
		mListnames = TaskUtils.getInstance().getListNamesByOrder(mContext, true);
		// An id missing from the current list names falls back to all tasks and is saved, so later
		// loads skip this lookup.
		if(mListnames.get(listId) == null){
			listId = "view_all_task";
			SkyToDoAppWidgetUtils.setListIdSharedPreference(appWidget_id,"view_all_task", mContext);
		}
		CursorLoader loader;
		// For one list, the shared task filter is combined with a bound listid condition; for all
		// tasks, the shared filter is used alone.
		if(!(TextUtils.equals(listId,"view_all_task"))){
			String temp = "listid" + "=?";
			String selection = TaskUtils.getInstance().getTaskWhere(mContext) + " AND " + temp;
			String selectionarg[] = new String[]{listId};
			loader = new CursorLoader(mContext, SkyToDo.Tasks.CONTENT_URI,
					TASKS_PROJECTION, selection, selectionarg, TASK_ORDER_BY);
		}else{
			String selection = TaskUtils.getInstance().getTaskWhere(mContext);
			String selectionarg[] =  null;
			loader = new CursorLoader(mContext, SkyToDo.Tasks.CONTENT_URI, TASKS_PROJECTION,
					selection, selectionarg, TASK_ORDER_BY);
		}
		// The widget id becomes the loader id, which is how onLoadComplete knows which widget the
		// cursor belongs to.
		loader.registerListener(appWidget_id, this);
		loader.startLoading();

	}

	@Override
	public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null) {
			ArrayList<TaskModel> taskModelList = new ArrayList<TaskModel>();
			TaskUtils.getInstance().taskCursorToTaskModel(mContext.getContentResolver(), cursor, taskModelList);
			// The rows are copied into a fresh list for the map; clear on the new list has no
			// effect.
			ArrayList<TaskModel> TempTaskModelList = new ArrayList<TaskModel>();
			TempTaskModelList.clear();
			TempTaskModelList.addAll(0, taskModelList);
			mTaskModelHashMap.put(String.valueOf(loader.getId()), TempTaskModelList);

			AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
			// Makes the list's factory call onDataSetChanged, which picks up the entry just
			// stored.
			widgetManager.notifyAppWidgetViewDataChanged(loader.getId(), R.id.task_list);

			RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout);

			// With a stored list id, both counts and the title are limited to that list; otherwise
			// the counts are queried with a null list and the all-tasks title is used.
			if (SkyToDoAppWidgetUtils.getListIdSharedPreference(loader.getId(), mContext) != null) {
				rv.setTextViewText(
						R.id.widget_complete_count,
						String.valueOf(TaskUtils.getInstance().db_get_tasks_count_complete(mContext,
								mContext.getContentResolver(),
								SkyToDoAppWidgetUtils.getListIdSharedPreference(loader.getId(), mContext))));
				rv.setTextViewText(
						R.id.widget_not_complete_count,
						String.valueOf(TaskUtils.getInstance().db_get_tasks_count_not_complete(
								mContext, mContext.getContentResolver(),
								SkyToDoAppWidgetUtils.getListIdSharedPreference(loader.getId(), mContext))));
				rv.setTextViewText(R.id.widget_title, getListNameById(SkyToDoAppWidgetUtils.getListIdSharedPreference(loader.getId(), mContext), mContext));
			} else {
				rv.setTextViewText(R.id.widget_complete_count,
						String.valueOf(TaskUtils.getInstance().db_get_tasks_count_complete(mContext, mContext.getContentResolver(), null)));
				rv.setTextViewText(R.id.widget_not_complete_count,
						String.valueOf(TaskUtils.getInstance().db_get_tasks_count_not_complete(mContext, mContext.getContentResolver(), null)));
				rv.setTextViewText(R.id.widget_title, getListNameById("view_all_task", mContext));
			}

			// A partial update changes only these three text views and leaves the rest of the
			// widget's views as they are.
			widgetManager.partiallyUpdateAppWidget(loader.getId(), rv);
		}
		// Each load makes a new loader; its one result is used, so it stops and closes its cursor.
		loader.reset();
	}

	/**
	 * Returns null if the id is not among the current list names.
	 */
	public static String getListNameById(String listId, Context context){
		LinkedHashMap<String, String> mListnames = TaskUtils.getInstance().getListNamesByOrder(context, true);		
		return mListnames.get(listId);
	}

	//===============================Observer======================================================//
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			Intent taskListItemFillInIntent = new Intent(); 
			// Notify that tasks have changed
			taskListItemFillInIntent.setAction(mContext.getPackageName() + ".TASKS_CHANGED_ACTION");
			mContext.sendBroadcast(taskListItemFillInIntent); 
			// Notify that task locks have changed
			taskListItemFillInIntent.setAction(mContext.getPackageName() + ".TASKS_LOCKS_CHANGED_ACTION");
			mContext.sendBroadcast(taskListItemFillInIntent);
		}
	};

}

/*
 * Supplies the rows of each task widget's list. Each factory is built for one widget id and
 * broadcasts a tasks-changed request for just that widget. After the receiver's load finishes, the
 * list refresh calls onDataSetChanged, which takes that widget's list from the receiver's static
 * map. getViewAt builds a row per task and attaches fill-in intents carrying the position and
 * widget id, which the receiver uses to find the same task again.
 */
package com.almero.app.beta.todo.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TaskModel;

import java.util.ArrayList;
import java.util.List;

public class SkyToDoAppWidgetService extends RemoteViewsService {

	private static final boolean DEBUG = false;
	private static final String TAG = SkyToDoAppWidgetService.class.getSimpleName();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed.
		return(START_STICKY);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new SkyToDoFactory(getApplicationContext(), intent);
	}

	/** This class is the data source of the ListView */
	public class SkyToDoFactory implements RemoteViewsFactory {

		private static final String EXTRA_TASK_LIST_POSITION = "taskListPosition";
		/**
		 * Starts empty, so the list shows no rows until the receiver's first load for this widget.
		 */
		private List<TaskModel> mTaskModelList = new ArrayList<TaskModel>();
		private Context mContext;
		private int mAppWidgetId;

		public SkyToDoFactory(){

		}

		public SkyToDoFactory(Context context, Intent intent){	
			// 0 when the intent carries no widget id.
			mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			mContext = context;
			Intent intentSend = new Intent();
			intentSend.setAction(getApplicationContext().getPackageName() + ".TASKS_CHANGED_ACTION");	
			// Send the widget id so that tasks are reloaded only for this widget
			intentSend.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			getApplicationContext().sendBroadcast(intentSend);
		}

		@Override
		public void onCreate() {

		}

		@Override
		public void onDataSetChanged() {

			// With no entry for this widget, the previous list is kept rather than cleared.
			if(SkyToDoAppWidgetReceiver.mTaskModelHashMap.get(String.valueOf(mAppWidgetId))!=null){
				mTaskModelList = SkyToDoAppWidgetReceiver.mTaskModelHashMap.get(String.valueOf(mAppWidgetId));
			}
		}

		@Override
		public void onDestroy() {

		}

		@Override
		public int getCount() {
			return mTaskModelList != null && mTaskModelList.size() >= 0 ? mTaskModelList.size() : 0;
		}

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews rv = null;

			// Positions outside the current list get no view.
			if (position < 0 || position >= getCount()) {
				return null;
			}

			// The empty-row layout is returned if the task lookup fails.
			rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_task_list_no_item);
			if (getCount() > 0) {

				TaskModel taskModel = null;
				try {
					taskModel = mTaskModelList.get(position);
				} catch (IndexOutOfBoundsException e) {
					Log.e(TAG, ""+e);
				}
				if (taskModel != null) {
					rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_task_list_item);

					boolean completed = false;
					if (TextUtils.equals(taskModel.getStatus(), "completed")) {
						completed = true;
					}

					if (!completed)
						rv.setImageViewResource(R.id.checkbox, R.drawable.widget_to_do_check);
					else 
						rv.setImageViewResource(R.id.checkbox, R.drawable.widget_to_do_check_done);

					/* This is to launch intent from list */
					final Intent checkboxClickFillInIntent = new Intent();	
					checkboxClickFillInIntent.setAction(getApplicationContext().getPackageName() + ".TASK_CHECKBOX_CLICKED_ACTION");
					checkboxClickFillInIntent.putExtra(EXTRA_TASK_LIST_POSITION, position);
					// The receiver reads the row position and widget id from these extras to find
					// the task in its map.
					checkboxClickFillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
					rv.setOnClickFillInIntent(R.id.checkbox, checkboxClickFillInIntent);
					
					// Task Title Attribute
					if (taskModel.getTitle() != null) {
						// Completed tasks get dimmed title and memo colors; otherwise priority 1
						// gets the importance title color and any other priority the main title
						// color.
						if (completed) {
							rv.setTextColor(R.id.task_title, mContext.getResources().getColor(R.color.list_text_dim));
							rv.setTextColor(R.id.task_memo, mContext.getResources().getColor(R.color.list_text_dim));
                        } else if (taskModel.getPriority() == 1) {
                            rv.setTextColor(R.id.task_title, mContext.getResources().getColor(R.color.list_text_importance));
                            rv.setTextColor(R.id.task_memo, mContext.getResources().getColor(R.drawable.mainlist_subtext_selector_normal));
						} else {
                            rv.setTextColor(R.id.task_title, mContext.getResources().getColor(R.color.list_text_maintitle));
                            rv.setTextColor(R.id.task_memo, mContext.getResources().getColor(R.drawable.mainlist_subtext_selector_normal));
						}
						           
						// A title that is blank or only whitespace shows the no-title string and
						// hides the memo line.
						if (taskModel.getTitle().trim().length() == 0) {
                            rv.setTextViewText(R.id.task_title, mContext.getResources().getString(R.string.notitle));
                            rv.setViewVisibility(R.id.task_memo, View.GONE);
						} else {
							rv.setTextViewText(R.id.task_title, taskModel.getTitle());
							if (taskModel.getNotes() == null) {
								rv.setViewVisibility(R.id.task_memo, View.GONE);
							} else {
							      rv.setViewVisibility(R.id.task_memo, View.VISIBLE);
								rv.setTextViewText(R.id.task_memo, taskModel.getNotes());
							}
						}
					}

					/* This is to launch intent for the list */
					final Intent taskListItemFillInIntent = new Intent();
					taskListItemFillInIntent.setAction(getApplicationContext().getPackageName() + ".TASK_LIST_ITEM_CLICKED_ACTION");
					taskListItemFillInIntent.putExtra(EXTRA_TASK_LIST_POSITION, position);
					taskListItemFillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
					rv.setOnClickFillInIntent(R.id.task_list_item, taskListItemFillInIntent);
				}
			}
			
			return rv;
		}

		@Override
		public RemoteViews getLoadingView() {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id, so ids are stable only while the list order
			// stays the same.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
}

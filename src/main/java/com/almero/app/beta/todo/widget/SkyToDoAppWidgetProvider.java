/*
 * Builds the home-screen widget views. onUpdate calls performUpdate, which, for each widget id,
 * makes a RemoteViews that binds the task list to SkyToDoAppWidgetService and wires the title to
 * MainActivity. It also wires the settings button to SettingWidgetActivity and the add button to
 * QuickTaskAddActivity, and fills in the counts and title from the widget's saved list id or from
 * all tasks. onReceive sends the base class every intent, then broadcasts the package's
 * TASKS_CHANGED_ACTION. onEnabled saves its context in the static mContext.
 */
package com.almero.app.beta.todo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TaskUtils;
import com.almero.app.beta.todo.main.MainActivity;

public class SkyToDoAppWidgetProvider extends AppWidgetProvider {

	private final static String TAG = "SkyToDoAppWidgetProvider";
	private static final boolean DEBUG = false;
	
	public static final String APP_WIDGET_UPDATE = "com.almero.app.beta.todo.APPWIDGET_UPDATE";
	/**
	 * Static and set only in onEnabled, so it stays null until the first widget of this provider
	 * is enabled in the process.
	 */
	public static Context mContext = null;

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

	}
	
	@Override
	public void onDisabled(Context context) {
		Log.d(TAG, "onDisabled called!!!");
		
	}
	
	@Override
	public void onEnabled(Context context) {
		Log.d(TAG, "onEnabled called!!!");
		
		mContext = context;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
			// Runs after the base class has sent the intent on to onUpdate, onDeleted and the
			// other callbacks, so every intent received, whatever its action, is followed by a
			// TASKS_CHANGED_ACTION broadcast.
			taskChangedAction(context);
	}
	
	public void taskChangedAction(Context c) {
        // Broadcast to all our RemoteViews updating their lists of tasks.
        Intent tasksChangedIntent = new Intent();
        // Uses the same action string as SettingWidgetActivity, but without an appWidgetId extra.
        tasksChangedIntent.setAction(c.getPackageName() + ".TASKS_CHANGED_ACTION");
        c.sendBroadcast(tasksChangedIntent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        
		performUpdate(context, appWidgetManager, appWidgetIds, null);
	}
	
    private void performUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds, long[] changedTaskIds) {
    	
    	final int length = appWidgetIds.length;
    	
        for (int i = 0, j = length; i < j; i++) {
            int appWidgetId = appWidgetIds[i];
            
            // Specify the service to provide data for the app Widget
            final Intent intent = new Intent(context, SkyToDoAppWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intents that differ only in extras compare as equal, so putting the intent's own URI
            // form in the data keeps each widget's service intent, and so its list adapter,
            // separate.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            
            // Specify the service to provide data for the RemoteViews widget
            final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            rv.setRemoteAdapter(R.id.task_list, intent);

            // Specify the empty view to display when list is empty 
            rv.setEmptyView(R.id.task_list, R.id.no_task_view);
            
            // Notify the AppWidgetManager that the list data has changed.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.task_list);

            // Title opens the main activity
            final Intent launchToDoIntent = new Intent(Intent.ACTION_VIEW);
            launchToDoIntent.setClass(context, MainActivity.class);
            launchToDoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
            // Every widget gets the same launch intent here, so sharing one request code 0
            // PendingIntent does them no harm.
            PendingIntent launchToDoPendingIntent = PendingIntent.getActivity(context,
                    0, launchToDoIntent, PendingIntent.FLAG_UPDATE_CURRENT);            
            
            rv.setOnClickPendingIntent(R.id.widget_title, launchToDoPendingIntent);
            
            // SETTING button
            final Intent settingWidgetIntent = new Intent(Intent.ACTION_VIEW);
            settingWidgetIntent.setClass(context, SettingWidgetActivity.class);
            settingWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // PendingIntent matching ignores extras, so with request code 0 and
            // FLAG_UPDATE_CURRENT all settings buttons would share one intent holding the last
            // widget id written; a time-based action makes intents built at different milliseconds
            // distinct.
            settingWidgetIntent.setAction(Long.toString(System.currentTimeMillis()));
            
            PendingIntent settingWidgetPedingIntent = PendingIntent.getActivity(context, 0, 
            		settingWidgetIntent, PendingIntent.FLAG_UPDATE_CURRENT);            
            
            rv.setOnClickPendingIntent(R.id.setting_button, settingWidgetPedingIntent);
            
            
            // ADD TASK button
            final Intent searchIntent = new Intent(Intent.ACTION_VIEW);
            searchIntent.setClass(context, QuickTaskAddActivity.class);
            searchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Uses the same time-based action so that each add button keeps its own widget id for
            // QuickTaskAddActivity.
            searchIntent.setAction(Long.toString(System.currentTimeMillis()));
            
            PendingIntent searchPendingIntent = PendingIntent.getActivity(context, 0, 
            		searchIntent, PendingIntent.FLAG_UPDATE_CURRENT);            
            
            rv.setOnClickPendingIntent(R.id.task_input, searchPendingIntent);
                    
            
            // Template for list item clicks
            final Intent templateIntent = new Intent();
            
            // A template with no fixed target; each list row adds its own fill-in intent to it
            // when tapped.
            PendingIntent templatePendingIntent = PendingIntent.getBroadcast(
                    context, 0, templateIntent, 0);

            rv.setPendingIntentTemplate(R.id.task_list, templatePendingIntent);
            
            // Count & TO Do title
            if( (SkyToDoAppWidgetUtils.getListIdSharedPreference(appWidgetId, context) != null)) {
                rv.setTextViewText(R.id.widget_complete_count, 
                		String.valueOf(TaskUtils.getInstance().db_get_tasks_count_complete(
                				context, context.getContentResolver(),
                				SkyToDoAppWidgetUtils.getListIdSharedPreference(appWidgetId, context))));

            	rv.setTextViewText(R.id.widget_not_complete_count, 
        				String.valueOf(TaskUtils.getInstance().db_get_tasks_count_not_complete(
        						context, context.getContentResolver(),
        						SkyToDoAppWidgetUtils.getListIdSharedPreference(appWidgetId, context))));
            	rv.setTextViewText(R.id.widget_title, 
            			SkyToDoAppWidgetReceiver.getListNameById(SkyToDoAppWidgetUtils
            					.getListIdSharedPreference(appWidgetId, context), context));
            }
            else {
                rv.setTextViewText(R.id.widget_complete_count, 
                		String.valueOf(TaskUtils.getInstance().db_get_tasks_count_complete(
								context, context.getContentResolver(), null)));

            	rv.setTextViewText(R.id.widget_not_complete_count, 
        				String.valueOf(TaskUtils.getInstance().db_get_tasks_count_not_complete(
								context, context.getContentResolver(), null)));
                	rv.setTextViewText(R.id.widget_title, 
                			SkyToDoAppWidgetReceiver.getListNameById("view_all_task", context));
            }

            // Update the AppWidget
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
        
    }
	
}

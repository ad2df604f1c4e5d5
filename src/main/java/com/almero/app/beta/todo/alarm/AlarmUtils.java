/*
 * Schedules two kinds of alarms that are delivered to AlarmReceiver. The first is a one-shot alarm
 * for each task row that matches the alarm filter. The second is one repeating smart alarm built
 * from preferences. setAlarm starts an asynchronous query through the shared static QueryHandler.
 * Its onQueryComplete sets an RTC_WAKEUP alarm per row and keeps each PendingIntent in mSender,
 * which getAlarmPendingIntent later hands out for cancelling. The smart alarm always uses request
 * code 0 with the same action, so each call to getSmartAlarmPendingIntent refers to the same alarm
 * for setting or cancelling.
 */
package com.almero.app.beta.todo.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.api.client.util.DateTime;
import com.almero.app.beta.todo.TaskUtils;
import com.almero.app.beta.todo.settings.PreferenceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AlarmUtils {
    /**
     * Tags the task query, so a still-running query can be dropped with cancelOperation before a
     * new one starts.
     */
    private static final int TOKEN_ALARM = 0;
    private static final String TAG = "AlarmUtils";
    private static boolean DEBUG = false;

    public static final String INTENT_ACTION_ALARM = "com.almero.app.alarmutils.ALARM";
    public static final String INTENT_ACTION_SMARTALARM = "com.almero.app.alarmutils.SMARTALARM";
    

    /**
     * Created by the first setAlarm call with that caller's context and shared by all later calls.
     */
    private static QueryHandler mQueryHandler;

    /**
     * onQueryComplete reads these columns by name, so a column renamed here must be renamed there
     * too.
     */
    private static final String[] PROJECTION = {
        "_id",
        "id",
        "alarmstate",
        "alarmminutes",
        "title",
        "due",
    };
    
    private static final String ORDERBY = "alarmminutes DESC";

    AlarmUtils() {
    }

    /**
     * Returns the handler's live list from the last completed query, not a copy; setAlarm must
     * have run at least once so that mQueryHandler exists.
     */
    public static List<PendingIntent> getAlarmPendingIntent(Context context){
    	return mQueryHandler.getPendingIntent();
    }
    
    public static void setAlarm(Context context) {
        if(DEBUG)Log.d(TAG, "setAlarm");
        if (mQueryHandler == null) {
            mQueryHandler = new QueryHandler(context);
        } else {
            // Only the newest query completes; alarms set by an earlier completion stay until a
            // caller cancels them.
            mQueryHandler.cancelOperation(TOKEN_ALARM);
        }
        mQueryHandler.startQuery(TOKEN_ALARM, null, 
                com.almero.provider.beta.todo.SkyToDo.Tasks.CONTENT_URI,
                PROJECTION, TaskUtils.getInstance().getAlarmWhere(context), null, ORDERBY);
    }

    /**
     * pi must not be null; an empty list cancels nothing.
     */
    public static void cancelAlarm(Context context, List<PendingIntent> pi) {
    	if(DEBUG)Log.d(TAG, "cancelAlarm");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        for(PendingIntent item : pi){
        	if(DEBUG)Log.d(TAG, "pi "+item.toString());
            am.cancel(item);
        }    	
    }
    
    public static PendingIntent getSmartAlarmPendingIntent(Context context){
           Intent intent = new Intent(context, AlarmReceiver.class);
           intent.setAction(INTENT_ACTION_SMARTALARM);
           // FLAG_UPDATE_CURRENT keeps the one PendingIntent for request code 0 and refreshes its
           // extras.
           return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
  
    /**
     * Period values: 0 is hourly, 1 is every 3 h, 2 is every 6 h, and 3 to 5 are daily. A start
     * time already past is moved forward onto the period's grid from today.
     */
    public static void setSmartAlarm(Context context, PendingIntent sender){
        if(DEBUG)Log.d(TAG, "setSmartAlarm");
    	Time now = new Time();
    	now.setToNow();
    	// Zeroing seconds puts nowMillis on a minute boundary, so a start in the current minute is
    	// compared on minutes alone.
    	now.second = 0;
    	long nowMillis = now.toMillis(true);    	
        boolean smartalarmon = PreferenceUtils.getSharedPreferences(context).getBoolean( "preferences_use_smart_alarm", false );        
        // When no start time has been saved, the default is now, which counts as not past for
        // cases 0 to 2.
        long startmillis = PreferenceUtils.getSharedPreferences(context).getLong( "smartalarmtime", nowMillis );        
        int period = PreferenceUtils.getSharedPreferences(context).getInt( "preference_smartalarm_period", 0 );    	
        if(DEBUG)Log.d(TAG, "setSmartAlarm smartalarmon="+smartalarmon);
        if(DEBUG)Log.d(TAG, "setSmartAlarm startmillis="+startmillis);
        if(DEBUG)Log.d(TAG, "setSmartAlarm period="+period);
    	
    	// Used only for the debug log lines.
    	int smarFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
    			DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_24HOUR |
    			DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;
    	 
        if(DEBUG){
        	Log.d(TAG,"**** SMART ALARM ****");
        	Log.d(TAG,"OLD SmartAlarmStartTime = " + DateUtils.formatDateTime(context, startmillis, smarFlags));
        }        
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// A period outside 0 to 5 matches no case, so startTime is not moved and intervalTime
		// stays 0.
		long intervalTime = 0;
		if(smartalarmon){			
			Time startTime = new Time();
			startTime.set(startmillis);
			if (startmillis < nowMillis) {
				// A start saved on an earlier day is taken at its time of day today first.
				startTime.set(startTime.second, startTime.minute, startTime.hour, now.monthDay, now.month, now.year);
				// normalize(true) returns millis and ignores DST; the result can still be before
				// now when that time of day has already passed today, and the switch below handles
				// that.
				startmillis = startTime.normalize(true);
			}
			
			// Move a past start time to the next slot of the chosen period
			switch(period){
			case 0:
				// Example: at 14:20 a start of 09:30 today has minute 30, not below 20, so it
				// becomes 14:30; a start of 09:10 becomes 15:10.
				if(startmillis < nowMillis){	if(startTime.minute < now.minute){ startTime.hour = now.hour + 1; } else { startTime.hour = now.hour;} }
				startTime.second = 0;
				intervalTime = 60 * 60* 1000;
				break;
			case 1:
				// The next slot of the grid that is not past: now 14:20 and start 11:30 gives 14:30,
				// start 11:10 gives 17:10. Case 2 does the same on a 6-hour grid.
				if(startmillis < nowMillis){	startTime.hour += 3 * (int) ((nowMillis - startmillis + 3*60*60*1000L - 1) / (3*60*60*1000L)); }	
				startTime.second = 0;
				intervalTime = 3* 60 * 60* 1000;
				break;
			case 2:
				if(startmillis < nowMillis){	startTime.hour += 6 * (int) ((nowMillis - startmillis + 6*60*60*1000L - 1) / (6*60*60*1000L)); }		
				startTime.second = 0;
				intervalTime = 6* 60 * 60* 1000;
				break;
			// Cases 3, 4 and 5 schedule alike, at the same time of day once every 24 hours.
			case 3:
				// Using <= pushes a start exactly at now to the same time tomorrow.
				if(startmillis <= nowMillis){ startTime.monthDay=startTime.monthDay + 1;}
				startTime.second = 0;
				intervalTime = 24 * 60 * 60* 1000;
				break;
			case 4:
				if(startmillis <= nowMillis){	startTime.monthDay=startTime.monthDay + 1; }	
				startTime.second = 0;
				intervalTime = 24 * 60 * 60* 1000;
				break;
			case 5:
				if(startmillis <= nowMillis){	startTime.monthDay=startTime.monthDay + 1; }	
				startTime.second = 0;
				intervalTime = 24 * 60 * 60* 1000;
				break;
			}
			
			// normalize carries overflow forward, so hour 25 becomes 01:00 the next day and
			// monthDay 32 rolls into the next month.
			startmillis = startTime.normalize(true);
	        if(DEBUG){
	        	Log.d(TAG,"NEW SmartAlarmStartTime = " + DateUtils.formatDateTime(context, startmillis, smarFlags));
	        	Log.d(TAG,"**** SMART ALARM ****");
	        }			
			// Clears any schedule held by this PendingIntent before the new repeating one is set.
			am.cancel(sender);
			am.setRepeating(AlarmManager.RTC_WAKEUP, startmillis, intervalTime, sender);
		}else{	
			am.cancel(sender);
		}
    }

    
    public static void cancelSmartAlarm(Context context, PendingIntent sender) {
    	if(DEBUG)Log.d(TAG, "cancelSmartAlarm");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
   }
    

    
   /**
    * AsyncQueryHandler runs the query on a worker thread and calls onQueryComplete on the thread
    * whose looper created the handler.
    */
   private static final class QueryHandler extends AsyncQueryHandler {
       private Context mContext;
       /**
        * Holds the PendingIntents from the latest completed query, in cursor order.
        */
       List<PendingIntent> mSender = new ArrayList<PendingIntent>();
       public List<PendingIntent> getPendingIntent(){
    	   return mSender;
       }
        public QueryHandler(Context context) {
            super(context.getContentResolver());
            mContext = context;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
            case TOKEN_ALARM:
                // A null cursor leaves mSender and the existing alarms unchanged.
                if (cursor != null) {
                    try {

                        AlarmManager am =
                            (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
                        int coluTimeIndex = cursor.getColumnIndex("alarmminutes");
                        int coluTitleIndex = cursor.getColumnIndex("title");
                        int coluTaskId = cursor.getColumnIndex("id");
                        int coluAlarmState = cursor.getColumnIndex("alarmstate");
                        int coluNotificationId = cursor.getColumnIndex("_id");
                        cursor.getColumnIndex("updated");
                        // Clearing only drops the old references; any earlier alarms must already
                        // have been cancelled by the caller, as the service's observer does.
                        mSender.clear();
                        
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            do {
                                long alarmtimeTopReg = cursor.getLong(coluTimeIndex);
                                String titleTopReg = cursor.getString(coluTitleIndex);                                
                                // Using the same value for start and end gives a single date and
                                // time text that is passed along for display.
                                String alarmtime = DateUtils.formatDateRange(mContext,
                                		alarmtimeTopReg, alarmtimeTopReg,
                                		DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
                                String taskid = cursor.getString(coluTaskId);
                                String notificationId = cursor.getString(coluNotificationId);
                                if(DEBUG){
                                    Log.d(TAG, "*********************************");
                                    Log.d(TAG, "getCount() = " + cursor.getCount());
                                    Log.d(TAG, "title = " + titleTopReg);
                                    Log.d(TAG, "taskid = " + taskid);
                                    Log.d(TAG, "alarmtime = " + new DateTime(new Date(alarmtimeTopReg), TimeZone.getDefault()));
                                    Log.d(TAG, "notificationId = " + notificationId);
                                }
                                Intent intent = new Intent(mContext, AlarmReceiver.class);
                                intent.setAction(INTENT_ACTION_ALARM);
                                intent.putExtra("alarm_taskid", taskid);
                                intent.putExtra("alarm_task_title", titleTopReg);
                                intent.putExtra("alarm_task_alarm_time", alarmtime);
                                intent.putExtra("alarm_task_alarm_state", cursor.getInt(coluAlarmState));
                                intent.putExtra("alarm_task_notification_id", notificationId);
                                // The task's row id as request code keeps each task's alarm apart.
                                final PendingIntent sender = PendingIntent.getBroadcast( mContext, cursor.getInt(coluNotificationId), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                mSender.add(sender);
                                // alarmminutes is used directly as epoch millis for a one-shot
                                // wakeup alarm.
                                am.set(AlarmManager.RTC_WAKEUP, alarmtimeTopReg, sender);
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        // The finally block closes the cursor even when scheduling a row throws.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }
    }
}

/*
 * Handles three broadcast actions. Boot or the start action launches AlarmService. A per-task
 * alarm posts a notification through AlarmNotification. A smart alarm posts one notification
 * through SmartAlarmNotification when qualifying tasks exist and the weekday setting allows it.
 * Static fields keep the last minute a smart alarm was handled across receiver instances in the
 * same process, so a repeat broadcast within one minute is dropped.
 */
package com.almero.app.beta.todo.alarm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TaskModel;
import com.almero.app.beta.todo.TaskUtils;
import com.almero.app.beta.todo.detailview.DetailViewActivity;
import com.almero.app.beta.todo.settings.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiver";
    private static boolean DEBUG = false;
    
    /**
     * Static and reused by every onReceive call, so the current time is not reallocated on each
     * broadcast.
     */
    private static Time mTime = new Time();
    private static Time mTempTime = new Time();
    
    /**
     * -1 means no smart alarm has been handled yet in this process, so the first one is never
     * treated as a repeat.
     */
    private static long mlastTimeMillis = -1;
    @Override
    public void onReceive(Context context, Intent intent) {
        
        if(DEBUG)   Log.d(TAG, "onReceive " + intent.toString());
        
        
        // Without this check, the equals calls below would throw on an intent that has no action.
        if(intent.getAction() == null)
            return ;
        
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
                || intent.getAction().equals("com.almero.app.alarmservice.STARTSERVICE")) {
            ComponentName comp = new ComponentName(context.getPackageName(), "com.almero.app.beta.todo.alarm.AlarmService");
            // startService returns null when no matching service exists; that case is only logged.
            ComponentName service = context.startService(new Intent().setComponent(comp));
            if (service == null) {
                Log.e(TAG, "Could not start service " + comp.toString());
            }
        } else if(intent.getAction().equals("com.almero.app.alarmutils.ALARM")) {
            // The time text defaults to an empty string so the notification gets non-null text. A
            // missing notification id stays null, which AlarmNotification posts under id 0.
            String taskid = null;
            String alarmTitleString = null;
            String alarmTimeString = "";
            String  notification_id  = null;
            Bundle extras = intent.getExtras();
            if(extras != null) {
                if (extras.containsKey(AlarmActivity.ALARM_TASKID)) {
                    taskid = extras.getString(AlarmActivity.ALARM_TASKID);
                }
                
                if (extras.containsKey(AlarmActivity.ALARM_TASK_TITLE)) {
                    alarmTitleString = extras.getString(AlarmActivity.ALARM_TASK_TITLE);
                }
                
                if (extras.containsKey(AlarmActivity.ALARM_TASK_ALARM_TIME)) {
                    alarmTimeString = extras.getString(AlarmActivity.ALARM_TASK_ALARM_TIME);
                }
                if (extras.containsKey(AlarmActivity.ALARM_TASK_NOTIFICATION_ID)) {
                    notification_id    = extras.getString(AlarmActivity.ALARM_TASK_NOTIFICATION_ID);
                }
                Log.d(TAG, alarmTitleString + "'s Alarm Notification ID = " + notification_id);
                

            }
            
            // A tap opens DetailViewActivity with the notification id, while the task id, passed
            // on separately, drives the full-screen AlarmActivity launch.
            Intent notiIntent = new Intent(Intent.ACTION_VIEW);
            notiIntent.setClass(context, DetailViewActivity.class);
            notiIntent.putExtra(AlarmActivity.ALARM_TASK_NOTIFICATION_ID, notification_id);
            notiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
            // Option -1 selects all notification defaults for a per-task alarm.
            AlarmNotification.getInstance(context).showNotification(notification_id, alarmTitleString, alarmTimeString, notiIntent, -1, taskid);

            if (DEBUG) Log.d(TAG, "taskid " + taskid);
            if (DEBUG) Log.d(TAG, "title " + alarmTitleString);
            if (DEBUG) Log.d(TAG, "alarmTimeString " + alarmTimeString);
        } else if ( intent.getAction().equals("com.almero.app.alarmutils.SMARTALARM")) {

            mTime.setToNow();
            // Zeroing the seconds maps every broadcast in the same minute to one value; 10:15:07
            // and 10:15:52 both become 10:15:00, which the repeat check below relies on.
            mTime.second = 0;
            long currentTimeMillis = mTime.toMillis(true);
            // Read only for the debug log lines; the firing decision does not use it.
            long smartAlarmTime = PreferenceUtils.getSharedPreferences(context).
                   getLong("smartalarmtime", System.currentTimeMillis());
            if (DEBUG) {
                int formatFlag = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY |
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_ABBREV_WEEKDAY | 
                DateUtils.FORMAT_ABBREV_MONTH;
                mTempTime.set(smartAlarmTime);
                Log.d(TAG, "currentTime = "+ DateUtils.formatDateTime(context, currentTimeMillis, formatFlag));
                Log.d(TAG, "smartAlarmTime = "+  DateUtils.formatDateTime(context, smartAlarmTime, formatFlag));
                Log.d(TAG, "lastSmartAlarmMillis = "+  DateUtils.formatDateTime(context, mlastTimeMillis, formatFlag));
            }

            
            if(currentTimeMillis == mlastTimeMillis){
                return; 
            }
            
            // Recorded before the task query, so a minute with no qualifying tasks is still
            // counted as handled.
            mlastTimeMillis = currentTimeMillis;
                    
            List<TaskModel> taskModelList = new ArrayList<TaskModel>();
            taskModelList.clear();
            TaskUtils.getInstance().db_get_tasks_smartalarm(context, taskModelList);
            
            if (DEBUG) Log.d(TAG, "smartAlarm Count = "+ taskModelList.size());
            if(taskModelList.size() == 0) {
                return;
            }
            
            // Period values other than 4 and 5 add no weekday filtering.
            int interval = PreferenceUtils.getSharedPreferences(context).getInt("preference_smartalarm_period", 0);
            int nWeekDay = mTime.weekDay;
            if (DEBUG) Log.d(TAG, "interval = "+ interval );
            // Period settings 4 and 5 can suppress the alarm by weekday. Setting 4 skips Saturday
            // and Sunday, setting 5 Friday and Saturday.
            if(interval == 4 || interval == 5)
            {
                if(interval == 4)
                {
                    if (nWeekDay == Time.SATURDAY || nWeekDay == Time.SUNDAY) return;
                }
                if(interval == 5)
                {
                    if (nWeekDay >= Time.FRIDAY && nWeekDay <= Time.SATURDAY) return;
                }
            }

            ComponentName newcomponentname = new ComponentName(context.getPackageName(), "com.almero.app.beta.todo.alarm.AlarmSmartActivity");
            Intent newIntent = new Intent().setComponent(newcomponentname).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
            // The stored sound choice is passed as the notification option; it defaults to 0 when
            // unset.
            int value = PreferenceUtils.getSharedPreferences(context).getInt(
                    "preference_smartalarm_bellsoune", 0);
            
            if (DEBUG) Log.d(TAG, "bellsound "+ value);
                
            // Posted with tag "0" and no task id, so this summary notification uses a fixed id
            // rather than one per task.
            SmartAlarmNotification.getInstance(context).showNotification(Integer.toString(0), 
                    context.getResources().getString(R.string.notification_task_smartalarm), "", newIntent, value, null);

        } else {
            Log.e(TAG, "Received unexpected intent " + intent.toString());
        }
    }
}

/*
 * Process-wide single instance that posts and cancels task alarm notifications through
 * NotificationManager. showNotification posts under an integer id parsed from the tag, uses the
 * caller's intent as the tap action, and adds a full-screen intent that opens AlarmActivity when a
 * task id is given and AlarmSmartActivity otherwise. cancel removes a notification by that same
 * id, which is how AlarmActivity clears a task's alarm.
 */
package com.almero.app.beta.todo.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.almero.app.beta.todo.R;

public class AlarmNotification {
    public static final int SMARTALARMNOTIID = 0;
    private static AlarmNotification mInstance = null;
    NotificationManager mNm;
    private Context mContext;

    /**
     * Lazily creates the instance without synchronization, and keeps the context from the first
     * caller for the rest of the process.
     */
    public static AlarmNotification getInstance(Context context) {
        if (mInstance == null)
            mInstance = new AlarmNotification(context);
        return mInstance;
    }
    
    private AlarmNotification(Context context) {
        mNm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mContext = context;
    }
    
    /**
     * notificationTag must be a decimal integer string or null; "42" posts under id 42 and null
     * under id 0. Posting again with the same id replaces the earlier notification.
     */
    public void showNotification(String notificationTag, CharSequence title, CharSequence text, Intent intent , int notioption, String taskid) {
        int notificationid = 0;
        if(notificationTag != null)
            notificationid = Integer.parseInt(notificationTag);
        
        // The notification id doubles as the request code, so different ids get different
        // PendingIntents, and FLAG_ONE_SHOT lets the tap intent be used only once.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 
                notificationid, 
                intent,
                PendingIntent.FLAG_ONE_SHOT);
        
        Notification.Builder notibuilder = new Notification.Builder(mContext); 
        notibuilder.setContentTitle(title);
        notibuilder.setContentText(text);
        notibuilder.setSmallIcon(R.drawable.indi_skyt_to_do); 
        notibuilder.setContentIntent(contentIntent); 
        Notification noti = notibuilder.build();
        
        // Assigned rather than ORed, so FLAG_AUTO_CANCEL is the only flag and tapping the
        // notification removes it.
        noti.flags = Notification.FLAG_AUTO_CANCEL;
        
        // 0 adds sound, 1 vibration, 3 both, and -1 all defaults; any other value, such as 2, adds
        // no default.
        switch(notioption)
        {
            case 0:
                noti.defaults |= Notification.DEFAULT_SOUND;
                break;
            case 1:
                noti.defaults |= Notification.DEFAULT_VIBRATE;
                break;
            case 3:
                noti.defaults |= Notification.DEFAULT_SOUND;
                noti.defaults |= Notification.DEFAULT_VIBRATE;
                break;
            case -1:
                noti.defaults = Notification.DEFAULT_ALL;
                break;
        }
        
        // A task id sends the full-screen action to AlarmActivity with that id; without one it
        // goes to AlarmSmartActivity with no extras.
        if(taskid != null)
        {
            ComponentName newcomponentname = new ComponentName(mContext.getPackageName(), "com.almero.app.beta.todo.alarm.AlarmActivity");
            Intent newIntent = new Intent().setComponent(newcomponentname).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            newIntent.putExtra(AlarmActivity.ALARM_TASKID, taskid);
            noti.fullScreenIntent = PendingIntent.getActivity(mContext, notificationid, newIntent, 0);
        }else{
            
            ComponentName newcomponentname = new ComponentName(mContext, "com.almero.app.beta.todo.alarm.AlarmSmartActivity");
            Intent newIntent = new Intent().setComponent(newcomponentname).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            noti.fullScreenIntent = PendingIntent.getActivity(mContext, notificationid, newIntent, 0);
        }
        
        mNm.notify(notificationid, noti);      
    }
    
    public void cancel(int notitag) {
        mNm.cancel(notitag);
    }
}

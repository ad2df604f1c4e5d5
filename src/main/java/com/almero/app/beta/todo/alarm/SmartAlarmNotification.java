/*
 * Posts a high-priority alarm notification with two action buttons and a full-screen intent, and
 * cancels it by id. One instance per process is created lazily and keeps the Context and
 * NotificationManager from the first getInstance call. showNotification turns the string id into
 * an int. That int is both the notification id and the request code of every PendingIntent it
 * builds, so cancel must be given that same int.
 */
package com.almero.app.beta.todo.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.almero.app.beta.todo.R;

public class SmartAlarmNotification {
	
	/**
	 * Set as the action on the snooze button's intent. The full-screen intent carries no action,
	 * so the two PendingIntents for the same activity and request code stay distinct.
	 */
	public static final String SMARTALARM_FINISH_ACTION =
			"com.almero.app.beta.todo.smartalarm_finish_action";
	public static final String SMARTALARM_FINISH_ACTION_FOR_SETTING =
			"com.almero.app.beta.todo.smartalarm_finish_action_for_setting";
	
	private static SmartAlarmNotification mInstance = null;
	private Context mContext;
	
	public static final int SMARTALARMNOTIID = 0;
	
	/**
	 * Not synchronized. A later call with another Context still returns the instance built from
	 * the first Context.
	 */
	public static SmartAlarmNotification getInstance(Context ctxt){
		if(mInstance == null)
			mInstance = new SmartAlarmNotification(ctxt);
		return mInstance;
	}
	
	NotificationManager mNm;
	
	private SmartAlarmNotification(Context ctxt){
		mNm = (NotificationManager)ctxt.getSystemService(Context.NOTIFICATION_SERVICE);
		mContext = ctxt;
	}
	
	public void showNotification(String mId, CharSequence title, CharSequence text, Intent intent, 
			int mNotiOption, String mTaskId) {
		// A null id falls back to 0, and a non-numeric string makes parseInt throw
		// NumberFormatException before anything is posted. For example "42" is posted, and later
		// cancelled, as notification 42.
		int id = 0;
		if (mId != null) {
			id = Integer.parseInt(mId);
		}
		// FLAG_ONE_SHOT lets a tap on the notification body fire only once; the button and
		// full-screen intents below use flags 0.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, id, intent, PendingIntent.FLAG_ONE_SHOT);
		Notification.Builder notiBuilder = new Notification.Builder(mContext);
		
		
		notiBuilder.setContentTitle(title);
		notiBuilder.setContentText(text);
		notiBuilder.setSmallIcon(R.drawable.indi_skyt_to_do);
		notiBuilder.setContentIntent(contentIntent);
		//snooze icon button
		ComponentName componentName_s = new ComponentName(mContext, "com.almero.app.beta.todo.alarm.AlarmSmartActivity");
		Intent intent_s = new Intent().setComponent(componentName_s).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent_s.setAction(SMARTALARM_FINISH_ACTION);
		PendingIntent pi_s = PendingIntent.getActivity(mContext, id, intent_s, 0);
		notiBuilder.addAction(R.drawable.icon_function_snooze_nor, mContext.getText(R.string.smartalarm_button_snooze), pi_s);
		//setting icon button
		ComponentName componentName_se = new ComponentName(mContext, "com.almero.app.beta.todo.settings.SmartAlarmActivity");
		Intent intent_se = new Intent().setComponent(componentName_se).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent_se.setAction(SMARTALARM_FINISH_ACTION_FOR_SETTING);
		PendingIntent pi_se = PendingIntent.getActivity(mContext, id, intent_se, 0);
		notiBuilder.addAction(R.drawable.icon_function_setup_nor, mContext.getText(R.string.smartalarm_button_setting), pi_se);
		
		notiBuilder.setPriority(Notification.PRIORITY_HIGH);
		
		Notification noti = notiBuilder.build();
        
        // Plain assignment replaces whatever flags build() set, leaving only auto-cancel.
        noti.flags = Notification.FLAG_AUTO_CANCEL;
        
    	// Option -1 takes all defaults, 0 adds sound, 1 adds vibration, and 3 adds both. Any other
    	// value, 2 included, adds nothing to defaults.
    	if (mNotiOption == -1) {
    		noti.defaults = Notification.DEFAULT_ALL;
        } else if (mNotiOption == 0) {
        	noti.defaults |= Notification.DEFAULT_SOUND;
        } else if (mNotiOption == 1) {
        	noti.defaults |= Notification.DEFAULT_VIBRATE;
        } else if (mNotiOption == 3) {
        	noti.defaults |= Notification.DEFAULT_SOUND;
        	noti.defaults |= Notification.DEFAULT_VIBRATE;
        }
    	
    	// The full-screen intent opens the same activity as the snooze button, but without an
    	// action.
    	ComponentName comp = new ComponentName(mContext, "com.almero.app.beta.todo.alarm.AlarmSmartActivity");
		Intent intent_n = new Intent().setComponent(comp).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(mContext, id, intent_n, 0);   
    	noti.fullScreenIntent = fullScreenPendingIntent;  
    	
        // Posting under an id that is still shown replaces that notification.
        mNm.notify(id, noti);
	}
	
    public void cancel(int id){
    	mNm.cancel(id);
    }
}

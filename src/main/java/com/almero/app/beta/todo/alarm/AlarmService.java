/*
 * Keeps the per-task alarms and the repeating smart alarm in step with the task data for as long
 * as the service runs. On creation, init schedules both alarms. It then registers four listeners:
 * for changes under the tasks content URI, for smart-alarm preference keys, for device account
 * changes, and for sync start and end through SyncReceiver. onDestroy calls deinit, which cancels
 * the alarms and removes those registrations. The content observer is unregistered at sync start
 * and registered again at sync end, so task rows written during a sync do not reach it.
 */
package com.almero.app.beta.todo.alarm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;
import com.almero.app.beta.todo.ASyncDbHelper;
import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.SyncReceiver;
import com.almero.app.beta.todo.TaskUtils;
import com.almero.app.beta.todo.settings.PreferenceUtils;

import java.util.List;

public class AlarmService extends Service{
    
    private final static String TAG = "AlarmService";
    private static boolean DEBUG = false;
    public static final String ALARM_SERVICE_START = "com.almero.app.alarmservice.STARTSERVICE";
    /**
     * Set in init and read by every listener below, so it is null until init has run.
     */
    private Context mContext;


    /**
     * Lets a client bound in the same process reach this service instance directly; getService is
     * package-private.
     */
    public class LocalBinder extends Binder {
    	AlarmService getService(){
            return AlarmService.this;
        }
    }
    public void onCreate(){
    	super.onCreate();
    	if(DEBUG) Log.d(TAG, "onCreate");
        init(this);
    }

    /**
     * START_STICKY asks the system to restart the service after it is killed, and such a restart
     * may deliver a null intent, hence the null check.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(DEBUG){
    		if(intent !=null)Log.d(TAG, "onStartCommand action = " + intent.getAction());
    		Log.d(TAG, "onStartCommand flags = " + flags);
    		Log.d(TAG, "onStartCommand startId = " + startId);
    	}
        return START_STICKY;
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
    	return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
		deinit(this);
    }

    /**
     * mContext is assigned before any listener is registered, because each listener reads it as
     * soon as it can be called.
     */
    public void init(Context context){
    	if(DEBUG)Log.d(TAG, "init");
    	mContext = context;
    	AlarmUtils.setAlarm(context);
    	AlarmUtils.setSmartAlarm(context, AlarmUtils.getSmartAlarmPendingIntent(context));
    	// Passing true for descendants makes a change to any single task URI under CONTENT_URI
    	// also reach mObserver.
    	context.getContentResolver().registerContentObserver( com.almero.provider.beta.todo.SkyToDo.Tasks.CONTENT_URI , true, mObserver );
    	PreferenceUtils.getSharedPreferences(context).registerOnSharedPreferenceChangeListener(mPreferenceListener);
    	// With updateImmediately set to true, mAccountsUpdateListener is called at once with the
    	// current accounts, so a sync account removed while the service was down is caught at start.
    	AccountManager.get(this).addOnAccountsUpdatedListener(mAccountsUpdateListener, null, true);
    	// A new receiver is made on each init, and deinit unregisters it, so deinit must only run
    	// after init.
    	mSyncreceiver = new SyncReceiver(context, mSyncreceiverListener);
    	mSyncreceiver.registerReceiver();
    }
    
    public void deinit(Context context){
    	if(DEBUG)Log.d(TAG, "deinit");
    	context.getContentResolver().unregisterContentObserver(mObserver);
    	AlarmUtils.cancelAlarm(context, AlarmUtils.getAlarmPendingIntent(context));
    	AlarmUtils.cancelSmartAlarm(context, AlarmUtils.getSmartAlarmPendingIntent(context));
		context.getContentResolver().unregisterContentObserver(mObserver);
		PreferenceUtils.getSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
		AccountManager.get(context).removeOnAccountsUpdatedListener(mAccountsUpdateListener);
    	mSyncreceiver.unRegisterReceiver();
    }
    /**
     * Cancels every task alarm set by the last query and starts a new query, so edited or deleted
     * tasks do not keep stale alarms; the Handler binds onChange to the thread that built the
     * service.
     */
    private ContentObserver mObserver = new ContentObserver( new Handler() ) {
    	@Override
    	 public void onChange( boolean selfChange ) {
    		if(DEBUG)Log.d(TAG, "ContentObserver onChanged : " + selfChange);
    		List<PendingIntent> pi = AlarmUtils.getAlarmPendingIntent(mContext);
    		// The list holds the PendingIntents of the previous completed query, so it is empty if
    		// no query has finished yet.
    		if(pi != null && pi.size() > 0 ) AlarmUtils.cancelAlarm(mContext,pi);
    		AlarmUtils.setAlarm(mContext);
    	}
    };

    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener =
        	new SharedPreferences.OnSharedPreferenceChangeListener(){

    	@Override
    	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences , String key) {
    		if(DEBUG)Log.d(TAG, "OnSharedPreferenceChangeListener : " + key);    		

			// Only these four keys affect the smart alarm; setSmartAlarm either reschedules it or
			// cancels it when it has been switched off.
			if(TextUtils.equals(key, "preferences_use_smart_alarm") 	
				|| TextUtils.equals(key, "smartalarmtime") 	
				|| TextUtils.equals(key, "preference_smartalarm_period")
				|| TextUtils.equals(key, "preference_smartalarm_bellsoune")){    				
				AlarmUtils.setSmartAlarm(mContext, AlarmUtils.getSmartAlarmPendingIntent(mContext));
			}    		    		
    	}
    };
    private SyncReceiver mSyncreceiver;
	SyncReceiver.SyncReceiverListener mSyncreceiverListener = new SyncReceiver.SyncReceiverListener(){

		public void syncStart() {
			if(DEBUG)Log.d(TAG, "syncStart() unregisterContentObserver");
			mContext.getContentResolver().unregisterContentObserver(mObserver);
		}
		public void syncEnd() {
			if(DEBUG)Log.d(TAG, "syncEnd() registerContentObserver");
			mContext.getContentResolver().registerContentObserver( com.almero.provider.beta.todo.SkyToDo.Tasks.CONTENT_URI , true, mObserver );			
		}
		public void syncTokenError() {}
		public void syncCanceled() {}
	};
	
	private OnAccountsUpdateListener mAccountsUpdateListener = new OnAccountsUpdateListener() {
		public void onAccountsUpdated(Account[] accounts) {
			if(DEBUG)Log.d(TAG, "onAccountsUpdated");
			// A null name means no sync account is set, and then nothing is done; the local
			// account name is skipped because it has no device account to check.
			String currentSyncAccount = PreferenceUtils.getSharedPreferences(mContext).getString("accountName", null);
		    if(TextUtils.equals(currentSyncAccount, mContext.getResources().getString(R.string.local_an_account_name))) return;
		    if(currentSyncAccount != null){
			    GoogleAccountManager accountManager = new GoogleAccountManager(mContext);
			    Account account = accountManager.getAccountByName(currentSyncAccount);
			    // The synced account was removed: forget it and reset the local task data
			    if (account == null) {
			    	Log.e(TAG, "onAccountsUpdated deleted Account");
			    	// The name is cleared before the asynchronous delete, so later account updates
			    	// see null and do not start another delete.
			    	PreferenceUtils.setPreferences(mContext, "accountName", null);
			    	// Once every row is deleted, onEnd builds a fresh default task list.
			    	ASyncDbHelper dbHelper = new ASyncDbHelper(AlarmService.this, new ASyncDbHelper.onDbHelperCb(){
			    		public void onStart() {}
			    		public void onEnd() {
			    			Log.e(TAG, "all db deleted");
			    		    TaskUtils.getInstance().makeDefalutTaskList(mContext);
			    		}});
				    dbHelper.dbDeleteAll();
			    }
			}
		}
	};
}

/*
 * Relays four sync-status broadcasts to a listener: registerReceiver subscribes this receiver on
 * the stored Context for those actions, and onReceive calls the matching callback.
 * registerReceiver must come before unRegisterReceiver, since Android throws
 * IllegalArgumentException when unregistering a receiver that is not registered.
 */
package com.almero.app.beta.todo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

public class SyncReceiver extends BroadcastReceiver {
    
private static final String TAG = "SyncReceiver";
    
    static final boolean DEBUG = false;
    
    private Context mContext;
    
    private SyncReceiverListener mListener;
    
    /**
     * Senders must use these exact strings; onReceive compares the action by equality, so SYNC_END
     * matches only the text exactly as written here.
     */
    public static final String SYNC_START = "com.almero.app.beta.todo" + ".syncstart";
    public static final String SYNC_END = "com.almero.app.beta.todo" + ".syncsend";
    public static final String SYNC_TOKEN_ERROR = "com.almero.app.beta.todo" + ".synctokenerror";
    public static final String SYNC_TOKEN_CANCELED = "com.almero.app.beta.todo" + ".synccanceled";
    
    public SyncReceiver(Context c, SyncReceiverListener listener) {
        mContext = c;
        mListener = listener;
    }
    
    public void unRegisterReceiver(){
        mContext.unregisterReceiver(this);    
    }
    
    public void registerReceiver(){ 
        IntentFilter intentfilter = new IntentFilter(SYNC_START); 
        intentfilter.addAction(SYNC_END); 
        intentfilter.addAction(SYNC_TOKEN_ERROR);
        intentfilter.addAction(SYNC_TOKEN_CANCELED);
        mContext.registerReceiver(this, intentfilter); 
    }
    
    @Override
    public void onReceive(Context c, Intent intent) {
        // A null listener or any other action is ignored; TextUtils.equals also tolerates a null
        // action.
        if(mListener != null){
            if (TextUtils.equals(intent.getAction(), SYNC_START)) {
                mListener.syncStart();
            } else if (TextUtils.equals(intent.getAction(), SYNC_END)) {
                mListener.syncEnd();
            } else if (TextUtils.equals(intent.getAction(), SYNC_TOKEN_ERROR)){
                mListener.syncTokenError();
            } else if (TextUtils.equals(intent.getAction(), SYNC_TOKEN_CANCELED)){
                mListener.syncCanceled();
            }
        }
    } 

    /**
     * Callbacks run on the main thread, because the receiver is registered without a scheduler
     * Handler.
     */
    public interface SyncReceiverListener {
        public void syncStart();
        public void syncEnd();
        public void syncTokenError();
        public void syncCanceled();
    }
    

}

/*
 * Keeps one DBChanged per Context in a weak map, each holding a content URI, and lets callers
 * attach a ContentObserver to that URI. When the observed data changes, the observer broadcasts a
 * package-scoped TASKS_CHANGED_ACTION intent. It then walks every stored instance and sends
 * Controller an event for that instance's Context, chosen by whether its URI names tasks or lists.
 * getInstance must run for a Context before register or unregister, since both look the instance
 * up and do nothing when none is stored.
 */
package com.almero.app.beta.todo;

import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import java.util.Iterator;
import java.util.WeakHashMap;

public class DBChanged {
    
    private static final String TAG = "DBChanged";
    private static final boolean DEBUG = false;
    
    /**
     * Weak keys let an entry vanish once its Context is otherwise unreachable; the static methods
     * and register/unregister lock this map.
     */
    private static WeakHashMap<Context, DBChanged> instances = new WeakHashMap<Context, DBChanged>();
    
    private Context mContext;
    private Uri mUri; 
    
    private static final int TASKS = 1;
    private static final int TASK_ID = 2;
    private static final int LISTS = 3;
    private static final int LIST_ID = 4;
    private static final int ALERTS = 5;
    private static final int ALERT_ID = 6;
    private static final int LINKS = 7;
    private static final int LINK_ID = 8;

    
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {

        sUriMatcher.addURI("com.almero.app.beta.todo", "tasks", TASKS);
        sUriMatcher.addURI("com.almero.app.beta.todo", "tasks/#", TASK_ID);
        sUriMatcher.addURI("com.almero.app.beta.todo", "lists", LISTS);
        sUriMatcher.addURI("com.almero.app.beta.todo", "lists/#", LIST_ID);
        sUriMatcher.addURI("com.almero.app.beta.todo", "alerts", ALERTS);
        sUriMatcher.addURI("com.almero.app.beta.todo", "alerts/#", ALERT_ID);
        sUriMatcher.addURI("com.almero.app.beta.todo", "links", LINKS);
        sUriMatcher.addURI("com.almero.app.beta.todo", "links/#", LINK_ID);

    }

    private DBChanged(Context c, Uri uri) {
        mUri = uri;
        // The application context, so the map's value holds no strong reference to its key.
        mContext = c.getApplicationContext();
    }
    
    /**
     * The first call for a Context fixes its URI; later calls with the same Context return the
     * stored instance and ignore the uri argument.
     */
    public static DBChanged getInstance(Context c, Uri uri){
        synchronized (instances) {
            
            DBChanged instance = instances.get(c);
            if(instance == null){
                instance = new DBChanged(c, uri);
                instances.put(c, instance);          
            }
            
            return instance;
        }
    }
    
    public static void removeInstance(Context c){
        synchronized (instances) {
            instances.remove(c);
        }
    }
    
    public void register(Context c){
        synchronized (instances) {
            
            DBChanged instance = instances.get(c);
            if(instance != null){
                // notifyForDescendants is true, so an observer on .../tasks also fires for
                // .../tasks/5.
                instance.mContext.getContentResolver().registerContentObserver(instance.mUri, true, mObserver);
            }
        }
    }
    
    public void unregister(Context c){
        synchronized (instances) {
            
            DBChanged instance = instances.get(c);
            if(instance != null){
                instance.mContext.getContentResolver().unregisterContentObserver(instance.mObserver);
            }
        }
    }
    
    /**
     * new Handler() binds to the Looper of the thread that constructs this object, so onChange
     * runs on that thread, which must have a Looper.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            Intent intent = new Intent();
            intent.setAction(mContext.getPackageName() + ".TASKS_CHANGED_ACTION");
            mContext.sendBroadcast(intent);
            
            Iterator<Context> itr = instances.keySet().iterator();
            
            while(itr.hasNext()){
                
                Context c = itr.next();
                DBChanged value = instances.get(c);
                
                // Task URIs send event 256L and list URIs send 512L; alert, link and unmatched
                // URIs send nothing.
                switch (sUriMatcher.match(value.mUri)) {
                
                    case TASKS:
                    case TASK_ID:
                        Controller.getInstance().sendEvent(c, 256L);
                        break;
                        
                    case LISTS:
                    case LIST_ID:
                        Controller.getInstance().sendEvent(c, 512L);
                        break;
                        
                    default:
                        break;
                }
            }
            
        }
    };
}

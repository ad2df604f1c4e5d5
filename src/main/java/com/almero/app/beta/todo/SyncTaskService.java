/*
 * A started service that, on each start command, loads the stored auth token into a shared
 * GoogleCredential, builds the Google Tasks client once, and launches a SyncTasks AsyncTask with
 * it. onDestroy cancels the task from the latest start.
 */
package com.almero.app.beta.todo;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;

import com.google.api.client.extensions.android2.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.services.GoogleKeyInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.almero.app.beta.todo.settings.PreferenceUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncTaskService extends Service {

    private static final String TAG = "SyncTaskService";
    private static final boolean DEBUG = false;	
    private static final Level LOGGING_LEVEL = Level.OFF;    
	
	 public static final String ACTION_SYNCTASKSERVICE = "com.almero.service.beta.synctaskservice";
	    
	 final HttpTransport transport = AndroidHttp.newCompatibleTransport();
     final JsonFactory jsonFactory = new GsonFactory();
	 
     GoogleCredential credential = new GoogleCredential(); 
     
     Tasks service;
     
	 private AsyncTask<Void, String, Void> mSyncTasks;
	      
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients start the service instead.
        return null;
    }
    
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        ClientCredentials.errorIfNotSpecified();
        
        SharedPreferences settings = PreferenceUtils.getSharedPreferences(getApplicationContext());
        // The token is null when none is stored. The credential is updated on every start, and the
        // client built below keeps this same credential object, so a new token reaches later
        // requests.
        String authToken = settings.getString("authToken", null);
        credential.setAccessToken(authToken);
        
        if(service == null){
            service = new Tasks.Builder(transport, jsonFactory, credential)
            	.setApplicationName("SkyToDo/1.0")
                .setJsonHttpRequestInitializer(new GoogleKeyInitializer("YOUR_API_KEY"))
                .build();

        }
                
        // Level.OFF silences logging from the Google API client library.
        Logger.getLogger("com.google.api.client").setLevel(LOGGING_LEVEL);
        
        // Each start replaces mSyncTasks, so an earlier task that is still running is no longer
        // referenced and onDestroy cannot cancel it.
        mSyncTasks = new SyncTasks(getApplicationContext(), service).execute();
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    @Override
    public void onDestroy() {
        mSyncTasks.cancel(true);
        super.onDestroy();
    }
    


}

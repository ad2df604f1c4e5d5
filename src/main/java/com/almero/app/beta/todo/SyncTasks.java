/*
 * Runs a two-way sync between the Google Tasks service and the local task database on a background
 * thread. doInBackground fetches every task list and then the tasks of each list into models,
 * loads the database copies through TaskUtils, and hands both sides to syncproc_list and then
 * syncproc_task. Each of those matches items by id, lets the newer update stamp win, copies
 * server-only items into the database, and uploads or drops database-only items. Database tasks
 * are read only after syncproc_list, so they carry any list ids it rewrote. Lifecycle callbacks
 * broadcast start, end, cancel and token-error intents, and IOExceptions go to
 * handleGoogleException.
 */
package com.almero.app.beta.todo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.almero.app.beta.todo.settings.PreferenceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Progress values are toast messages, and the task yields no result.
 */
public class SyncTasks extends AsyncTask<Void, String, Void> {
	private final static String TAG = "SyncTasks";
	private final static boolean DEBUG = false;
	/**
	 * Shared instance handed out by getInstance, replaced once it leaves the PENDING state.
	 */
	private static SyncTasks mInstance = null;
	/**
	 * Later calls return the same instance, ignoring their arguments, until it has been executed;
	 * then a new one is made, since an AsyncTask runs only once.
	 */
	public static SyncTasks getInstance(Context context, Tasks service) {
		// Status becomes RUNNING or FINISHED once execute() is called, and either one makes a
		// fresh instance here.
		if (mInstance == null || mInstance.getStatus() != Status.PENDING) {
			mInstance =  new SyncTasks(context, service);
		}
		return mInstance;
	}
	
	private Context mContext;
	private Tasks mService;
    private String mIngError;
    /**
     * Toast text published when the host cannot be resolved.
     */
    private String mNetworkError;
    /**
     * Guards the 401 path in handleGoogleException, and onRequestCompleted clears it at the end of
     * every run.
     */
    private boolean received401;
    
	/**
	 * Resource strings are read once here, on the constructing thread, rather than in the
	 * background.
	 */
	SyncTasks(Context context, Tasks service) {
		mContext = context;
		mService = service;
		mIngError = context.getResources().getString(R.string.sync_ingerror_toast);
        mNetworkError = context.getResources().getString(R.string.sync_networkerror_toast);
		
	}
	
    /**
     * Null when no account has been stored yet; the value is stamped onto every model built during
     * the run.
     */
    public String getAccountName() {
        // Get the default account name from the shared preferences file
        return PreferenceUtils.getSharedPreferences(mContext).getString("accountName", null);
    }
    
    /**
     * Null when no token is stored, including after handleGoogleException has removed it.
     */
    public String getAccountToken() {
        // Get the auth token stored in the shared preferences file
    	return PreferenceUtils.getSharedPreferences(mContext).getString("authToken", null);
    }
    
    /**
     * Fixed account type written onto each list and task model fetched from the server.
     */
    public String getAccountType() {
    	return "com.google";
    }
        	

	@Override
	protected void onPreExecute() {
		// Sent on the UI thread before doInBackground starts.
		mContext.sendBroadcast(new Intent("com.almero.app.beta.todo.syncstart"));
		
		super.onPreExecute();
	}

	
	@Override
	protected void onPostExecute(Void result) {
		// AsyncTask does not call onPostExecute for a cancelled task; onCancelled sends its own
		// broadcast instead.
		mContext.sendBroadcast(new Intent("com.almero.app.beta.todo.syncsend"));
		
		super.onPostExecute(result);
	}


	@Override
	protected void onProgressUpdate(String... values) {
		// A null message skips the toast, but the token-error intent below is still sent for every
		// progress update.
		if (values[0] != null) {
			Toast.makeText(mContext, values[0], 1000).show();
		}
		mContext.sendBroadcast(new Intent("com.almero.app.beta.todo.synctokenerror"));
		
		super.onProgressUpdate(values);
	}

	
	@Override
	protected void onCancelled() {
		mContext.sendBroadcast(new Intent("com.almero.app.beta.todo.synccanceled"));
		super.onCancelled();
	}


	@Override
	protected Void doInBackground(Void... arg0) {
		// Each network or database step is followed by an isCancelled check, and an early return
		// still passes through the finally block.
		try {
			
			System.currentTimeMillis();
			
	        List<TaskListModel> taskslistmodels_server = new ArrayList<TaskListModel>();
	        List<TaskModel> taskmodels_server = new ArrayList<TaskModel>();
	        
	        List<TaskListModel> taskslistmodels_db = new ArrayList<TaskListModel>();
	        List<TaskModel> taskmodels_db = new ArrayList<TaskModel>();
	        
	        taskslistmodels_server.clear();
	        taskmodels_server.clear();
	        taskslistmodels_db.clear();
	        taskmodels_db.clear();
						
			String accountname = getAccountName();
			String accounttype = getAccountType();
			String token = getAccountToken();
			
			// One request returns all task lists; any IOException jumps to the catch and skips
			// every later step.
			com.google.api.services.tasks.model.TaskLists tasklists = mService.tasklists().list().execute();
			List<TaskList> list = tasklists.getItems();
			if (isCancelled()) {
				return null;
			}
			
			if (list != null) {
				for (TaskList tasklist : list) {
					TaskListModel item = new TaskListModel(tasklist.getTitle());
					item.setKind(tasklist.getKind());
					item.setId(tasklist.getId());
					item.setEtag(tasklist.getEtag());
					item.setSelfLink(tasklist.getSelfLink());
					// Unlike task fields, the list's updated stamp is read without a null check.
					item.setUpdated(tasklist.getUpdated().getValue());
					
					item.setAccountName(accountname);
					item.setAccountType(accounttype);
					item.setToken(token);
					
					// A list id longer than 32 characters is treated as non-default; a shorter one
					// marks the list as default and stores its id under "dbdefaultlistid".
					if (tasklist.getId().length() > 32) {
						item.setDefaultList(false);
					} else {
						item.setDefaultList(true);
						PreferenceUtils.setPreferences(mContext, "dbdefaultlistid", tasklist.getId());
					}
										
					item.dump();
					taskslistmodels_server.add(item);
					
					if (isCancelled()) {
						return null;
					}
				}
			}
			
			// Uses an empty list when the server returned none, and sends one tasks request per
			// list.
			for (TaskList tasklist : list != null ? list : new ArrayList<TaskList>()) {		
				String tasklistid = tasklist.getId();
				com.google.api.services.tasks.model.Tasks tasks = mService.tasks().list(tasklistid).execute();
				List<Task> itms = tasks.getItems();
				server_addtasks(accountname, accounttype, token, itms, taskmodels_server);
				
				if (isCancelled()) {
					return null;
				}
			}
			
			// make all list(DB) items
			ContentResolver cr = mContext.getContentResolver();
			// Null selection arguments load every stored list.
			TaskUtils.getInstance().db_get_lists(mContext, taskslistmodels_db, null, null);
			if (isCancelled()) {
				return null;
			}
			
			syncproc_list(cr, taskslistmodels_server, taskslistmodels_db);
			
			// make all tasks(DB) items
			TaskUtils.getInstance().db_get_tasks(cr, taskmodels_db);
			
			syncproc_task(cr, taskmodels_server, taskmodels_db);
			
        } catch (IOException e) {
        	e.printStackTrace();
        	// Steps that finished before the failure stay applied, since the sync does not roll
        	// back.
        	handleGoogleException(e);
        } finally {
            onRequestCompleted(); // always called
        }
		
		return null;
	}
	
	void onRequestCompleted()
	{
		received401 = false;
	}
	
	
    /**
     * A 401 is handled only while received401 is false; a 400 also clears the token but does not
     * set the flag. For any other IOException, a message containing "Unable to resolve host"
     * publishes the network toast, which through onProgressUpdate also sends the token-error
     * intent.
     */
    void handleGoogleException(IOException e) {
        if (e instanceof GoogleJsonResponseException) {
        	GoogleJsonResponseException errorException = (GoogleJsonResponseException) e;
            int statusCode = errorException.getStatusCode();
            Log.e(TAG, "handleGoogleException =" + statusCode);
            
            // User is signed out.
            if (statusCode == 401 && !received401) {
                // Force a new signin.
            	received401 = true;
                Log.e(TAG, "handleGoogleException sendBroadcast SYNC_TOKEN_ERROR");
                PreferenceUtils.removePreferences(mContext, "authToken");                               
                mContext.sendBroadcast(new Intent("com.almero.app.beta.todo.synctokenerror"));
                
            }else if (statusCode == 400 && !received401){
            	PreferenceUtils.removePreferences(mContext, "authToken");   
            	mContext.sendBroadcast(new Intent("com.almero.app.beta.todo.synctokenerror"));
            }
        } else {
            // Some other error, show it.
            String message = e.getMessage();
            Log.e(TAG, String.valueOf(message));
            if (message != null && message.contains("Unable to resolve host")) {
            	publishProgress(mNetworkError);
            }
        }
    }
    

	/**
	 * Optional fields are copied only when non-null, so TaskModel keeps its own defaults for
	 * absent values. Unlike lists, no token is set on tasks.
	 */
	private void server_addtasks(String accountname, String accounttype, String token,
			List<Task> tasks, List<TaskModel> taskmodels) {		
		if (tasks != null) {
			for (Task task : tasks) {
				TaskModel item = new TaskModel(task.getTitle());
				item.setKind(task.getKind());
				item.setId(task.getId());
				item.setEtag(task.getEtag());
				if (task.getUpdated() != null) item.setUpdated(task.getUpdated().getValue());
				item.setSelfLink(task.getSelfLink());
				item.setParent(task.getParent());
				item.setPosition(task.getPosition());
				item.setNotes(task.getNotes());
				item.setStatus(task.getStatus());
				if (task.getDue() != null) item.setDue(task.getDue().getValue());
				if (task.getCompleted() != null) item.setCompleted(task.getCompleted().getValue());
				if (task.getDeleted() != null) item.setDeleted(task.getDeleted());
				if (task.getHidden() != null) item.setHidden(task.getHidden());
				if (task.getLinks() != null) item.setLinks(task.getLinks());
				String selflink = task.getSelfLink();
				if (selflink != null) {
					// Takes the text between "/lists/" (7 characters) and the last "/tasks/"; for
					// ".../lists/ABC/tasks/XYZ" it yields "ABC". If either marker is missing,
					// substring throws a StringIndexOutOfBoundsException.
					String listid = selflink.substring(selflink.indexOf("/lists/")+7, selflink.lastIndexOf("/tasks/"));
					item.setListId(listid);
				}
				item.setAccountType(accounttype);
				item.setAccountName(accountname);
				item.dump();
				taskmodels.add(item);
			}			
		}
	}
	
	/**
	 * Each server_* helper sends one blocking request and lets IOException propagate to the catch
	 * in doInBackground.
	 */
	public Task server_insert_task(String listid, TaskModel item) throws IOException {
		return mService.tasks().insert(listid, item.getTask(mContext, false)).execute();
	}
	
	public Task server_update_task(String listid, String taskid, TaskModel item) throws IOException {
		return mService.tasks().update(listid, taskid, item.getTask(mContext, true)).execute();
	}
	
	public void server_delete_task(String listid, String taskid) throws IOException {
		mService.tasks().delete(listid, taskid).execute();
	}
	
	/**
	 * Passing false means getTaskList sends no id, and the created list comes back with its server
	 * id.
	 */
	public TaskList server_insert_list(TaskListModel listitem) throws IOException {
		return mService.tasklists().insert(listitem.getTaskList(mContext, false)).execute();
	}
	
	public TaskList server_update_list(String id, TaskListModel listitem) throws IOException {
		return mService.tasklists().update(id, listitem.getTaskList(mContext, true)).execute();
	}
	
	public void server_delete_list(String id) throws IOException {
		mService.tasklists().delete(id).execute();
	}
	
	/**
	 * Works in three phases. Matching by id removes paired items from both lists, the remaining
	 * server lists are inserted into the database, and the remaining database lists are uploaded,
	 * merged or deleted.
	 */
	private void syncproc_list(ContentResolver cr, List<TaskListModel> taskslistmodels_server, List<TaskListModel> taskslistmodels_db) throws IOException {
		// item level confirmation
		Iterator<TaskListModel> item_sv = taskslistmodels_server.iterator();
		while (item_sv.hasNext()) {
			TaskListModel item_sv_t = item_sv.next();
			String server_id = item_sv_t.getId();
			long server_upd = item_sv_t.getUpdated();
			

			for (TaskListModel taskitem : taskslistmodels_db) {
				// item confirm
				TaskListModel item_db_t = taskitem;
				String db_id = item_db_t.getId();
				boolean db_deleted = item_db_t.getDeleted();
				
				// For differing items, newer server stamps overwrite the row, while newer database
				// stamps either delete the list on both sides or push it up. For example, server
				// 2000 against database 1500 updates the database, and equal stamps change
				// nothing.
				if (TextUtils.equals(server_id, db_id)) {
					if (!TaskListModel.isEqualItem(item_sv_t, item_db_t)) {
						long db_upd = item_db_t.getUpdated();
						if (server_upd > db_upd) {
							// (1)update pc
							TaskUtils.getInstance().db_update_list(cr, item_sv_t);
						} else if (server_upd < db_upd) {
							if (db_deleted) {
								// (2)delete web & delete pc
								server_delete_list(server_id);
								String[] listid = new String[1];
								listid[0] = db_id;
								TaskUtils.getInstance().db_delete_lists(cr, listid);
							} else {
								// (3)update web
								server_update_list(server_id, item_db_t);
							}
						} else {
							//same stamp
						}
					}
					
					// remove item from db && sv list
					item_sv.remove();
					// Removing from the database list inside its for-each is only safe because the
					// break follows. The removals leave just unmatched items for the later phases.
					taskslistmodels_db.remove(item_db_t);
					break;
				} else {
					// dif id
					
				}
			}
		}
		
		// item level add
		String dbdefaultlistid = null;
		// These lists exist only on the server. dbdefaultlistid ends up as the id of the last
		// default list inserted here, or stays null if none is.
		item_sv = taskslistmodels_server.iterator();
		while (item_sv.hasNext()) {
			TaskListModel item_sv_t = item_sv.next();
			// add db items
			TaskUtils.getInstance().db_insert_list(cr, item_sv_t);
			if (item_sv_t.getDefaultList() == true) {				
				dbdefaultlistid = item_sv_t.getId();
			}
			item_sv.remove();
		}
		
		// item level delete
		String an = getAccountName();
		String at = getAccountType();
		String t = getAccountToken();
		// Database-only lists: one never uploaded and not deleted is either folded into the
		// default list or inserted on the server, and any other is deleted locally.
		Iterator<TaskListModel> item_db = taskslistmodels_db.iterator();
		while (item_db.hasNext()) {
			TaskListModel item_t = item_db.next();
			String id = item_t.getId();
			if (item_t.getSelflink() == null && !item_t.getDeleted()) {
				if (item_t.getDefaultList() == true) {
					// it's default list. it's can't delete.
					TaskUtils.getInstance().db_update_tasks_listid(cr, item_t.getId(), dbdefaultlistid);
					String[] lid = new String[1];
					lid[0] = item_t.getId();
					TaskUtils.getInstance().db_delete_lists(cr, lid);
				} else {
					// (1)insert web & update pc
					TaskList tl = server_insert_list(item_t);
					String newid = tl.getId();
					item_t.setId(newid);
					item_t.setEtag(tl.getEtag());
					item_t.setSelfLink(tl.getSelfLink());
					item_t.setUpdated(tl.getUpdated().getValue());
					item_t.setAccountName(an);
					item_t.setAccountType(at);
					item_t.setToken(t);
					// The old id, captured before setId, locates the row and its tasks, which are
					// then relinked to the server's new id.
					TaskUtils.getInstance().db_update_list(cr, id, item_t.getContentValues());
					TaskUtils.getInstance().db_update_tasks_listid(cr, id, newid);
				} 

			} else {
				// (2)update pc
				String[] newid = new String[1];
				newid[0] = item_t.getId();				
				TaskUtils.getInstance().db_delete_lists(cr, newid);
			}
			item_db.remove();
		}
	}

	/**
	 * Follows the same three phases as syncproc_list, with an extra merge rule for items whose ids
	 * differ.
	 */
	private void syncproc_task(ContentResolver cr,
			List<TaskModel> taskmodels_server, List<TaskModel> taskmodels_db) throws IOException {
		// item level confirmation
		Iterator<TaskModel> item_sv = taskmodels_server.iterator();
		while (item_sv.hasNext()) {
			TaskModel item_sv_t = item_sv.next();
			String server_id = item_sv_t.getId();
			long server_upd = item_sv_t.getUpdated();		

			Iterator<TaskModel> item_db = taskmodels_db.iterator();
			while (item_db.hasNext()) {
				// item confirm
				TaskModel item_db_t = item_db.next();
				String db_id = item_db_t.getId();
				boolean db_deleted = item_db_t.getDeleted();
				
				if (TextUtils.equals(server_id, db_id)) {
					if (!TaskModel.isEqualItem(item_sv_t, item_db_t, true)) {
						long db_upd = item_db_t.getUpdated();
						if (server_upd > db_upd) {
							// (1)update pc, keeping the reminder and importance the server has not
							item_sv_t.setAlarmState(item_db_t.getAlarmState());
							item_sv_t.setAlarmMinutes(item_db_t.getAlarmMinutes());
							item_sv_t.setPriority(item_db_t.getPriority());
							TaskUtils.getInstance().db_update_task_taskid(cr, item_sv_t.getId(), item_sv_t);
						} else if (server_upd < db_upd) {
							if (db_deleted) {
								// (2)delete web & delete pc
								server_delete_task(item_sv_t.getListId(), server_id);
								TaskUtils.getInstance().db_delete_task(cr, db_id);
							} else {
								// (3)update web
								server_update_task(item_sv_t.getListId(), server_id, item_db_t);
							}
						} else {
							//same stamp
						}
					}
					
					// remove item from db && sv list
					item_sv.remove();
					taskmodels_db.remove(item_db_t);
					break;
				} else {
					// dif id
					if (TextUtils.equals(item_sv_t.getTitle(), item_db_t.getTitle())
							&& TextUtils.equals(item_sv_t.getListId(), item_db_t.getListId())
							&& TextUtils.equals(item_db_t.getAccountType(), mContext.getResources().getString(R.string.local_an_account_type))) {
						if (TaskModel.isMergeCondition(item_sv_t, item_db_t)) {
							// dif id, same title, same list && db item sync null & db:account_name == local -> delete sv item
							server_delete_task(item_sv_t.getListId(), server_id);
							item_sv.remove();
							break;
						}
					}
				}
			}
		}
		
		// item level add		
		item_sv = taskmodels_server.iterator();
		// Tasks still here exist only on the server and are inserted into the database.
		while (item_sv.hasNext()) {
			TaskModel item_sv_t = item_sv.next();
			// add db items
			TaskUtils.getInstance().db_insert_task(cr, item_sv_t);
			item_sv.remove();
		}
		
		// item level delete
		String at = getAccountType();
		String an = getAccountName();
		item_sv = taskmodels_db.iterator();
		while (item_sv.hasNext()) {
			TaskModel item_t = item_sv.next();
			// Without a selflink, a task deleted locally is removed from the database. Otherwise
			// it is uploaded when it has a list id, and with no list id the row is left unchanged.
			if (item_t.getSelflink() == null) {
				// (1)insert web & update pc
				if (item_t.getDeleted()) {
					TaskUtils.getInstance().db_delete_task(cr, item_t.getId());
				} else {
					Task task = null;
					if (item_t.getListId() != null) {
						task = server_insert_task(item_t.getListId(), item_t);
					}
					if (task != null) {
						item_t.setKind(task.getKind());
						item_t.setId(task.getId());
						item_t.setEtag(task.getEtag());
						if (task.getUpdated() != null) item_t.setUpdated(task.getUpdated().getValue());
						item_t.setSelfLink(task.getSelfLink());
						item_t.setParent(task.getParent());
						item_t.setPosition(task.getPosition());
						item_t.setNotes(task.getNotes());
						item_t.setStatus(task.getStatus());
						if (task.getDue() != null) item_t.setDue(task.getDue().getValue());
						if (task.getCompleted() != null) item_t.setCompleted(task.getCompleted().getValue());
						if (task.getDeleted() != null) item_t.setDeleted(task.getDeleted());
						if (task.getHidden() != null) item_t.setHidden(task.getHidden());
						if (task.getLinks() != null) item_t.setLinks(task.getLinks());
						String selflink = task.getSelfLink();
						if (selflink != null) {
							// Applies the same "/lists/" to "/tasks/" extraction as in
							// server_addtasks.
							String listid = selflink.substring(selflink.indexOf("/lists/")+7, selflink.lastIndexOf("/tasks/"));
							item_t.setListId(listid);
						}
						
						item_t.setAccountType(at);
						item_t.setAccountName(an);
						
						// Keyed by the database id because the task id has just been replaced by
						// the server's.
						TaskUtils.getInstance().db_update_task_dbid(cr, item_t.getDbId(), item_t);
					}
				}
			} else {
				// (2)update pc
				TaskUtils.getInstance().db_delete_task(cr, item_t.getId());
			}
			item_sv.remove();
		}
	}
}

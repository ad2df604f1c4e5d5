/*
 * Holds one to-do task, on top of the list fields inherited from TaskListModel, and converts it
 * into three forms: a ContentValues row for the local database, one ContentValues row per link,
 * and a Google Tasks API Task for upload. Static helpers compare two models, either loosely on
 * title, notes and due time, or field by field including links, account type and, outside sync,
 * alarm time and priority. The two factory methods build a new task from a non-blank title. They
 * resolve its list from a parameter or shared preferences, fall back to the default local list,
 * and ask TaskUtils for a new local id in that list.
 */
package com.almero.app.beta.todo;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.google.api.services.tasks.model.Task;
import com.almero.app.beta.todo.settings.PreferenceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskModel extends TaskListModel {
    
    int _id = 0;
    
    String parent 					= null;  // Parent task identifier.
    String position					= null;  // Position of the task among its sibling tasks.
    String notes 					= null;  // Notes describing the task.
    /**
     * New tasks start with the open-task status value; AlarmActivity's completed button replaces
     * it with "completed", and getTask copies whatever non-null value is here into the upload.
     */
    String status						= "needsAction";  // Task status.
    /**
     * Milliseconds since the epoch, with -1 meaning no due date; getTask leaves the API due field
     * unset while this is -1.
     */
    long due 							= -1;    // Due date of the task.
    /**
     * Milliseconds since the epoch; AlarmActivity fills it with the current time when the task is
     * completed from the alarm dialog.
     */
    long completed 					= 0;     // Completion date of the task.
    boolean hidden 					= false; // Whether the task is hidden.
    String listid                     = null;
    
    String mUri = null;
    /**
     * Owned by this model: setLinks copies elements into this same list instead of keeping the
     * caller's list, and getLinks returns this instance, so changes made through it show up here.
     */
    List<Task.Links> link = new ArrayList<Task.Links>();// Collection of links. This collection can be set.
    
    /**
     * AlarmActivity writes 1 when it opens the alarm dialog for the task and 2 when the task is
     * completed from that dialog; new models start at 2.
     */
    int alarmstate     = 2;
    /**
     * AlarmActivity's dialog formats this value as a date and time in milliseconds; -1 is the
     * starting value.
     */
    long alarmminutes  = -1;
    int  priority      = 0;
    
    /**
     * Fixes kind to the task value whatever the parent constructor sets, so every TaskModel
     * reports itself as a task rather than a list.
     */
    public TaskModel() {
        super();
        this.kind = "tasks#task";
        
    }
    
    public TaskModel(String title) {
        this();
        this.title = title;
    }
    public void setParent(String parent) {
        this.parent = parent;
    }
    
    public String getParent() {
        return parent;
    }

    public void setPosition(String position) {
        this.position = position;
    }
    
    public String getPosition() {
        return position;
    }
    
    public void setNotes(String notes) {
        this.notes = notes;
    }
    
    public String getNotes() {
        return notes;
    }
    
    public void setStatus(String status) {
        this.status = status;
    }
    
    public String getStatus() {
        return status;
    }

    public void setDue(long due) {
        this.due = due;
    }
    
    public long getDue() {
        return due;
    }

    public void setCompleted(long completed) {
        this.completed = completed;
    }
    
    public long getCompleted() {
        return completed;
    }
    
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    
    public boolean getHidden() {
        return hidden;
    }
    
    public void setListId(String listid) {
        this.listid = listid;
    }
    
    public String getListId() {
        return listid;
    }

    /**
     * Clears the list before copying, so setLinks(getLinks()) leaves it empty, and a null argument
     * throws NullPointerException after the old links are already gone.
     */
    public void setLinks(List<Task.Links> _Links) {
        link.clear();
        for (Task.Links items : _Links) {
            link.add(items);
        }
    }
    
    public List<Task.Links> getLinks()
    {
        return link;
    }
    
    public void setAlarmState(int alarmstate) {
    	this.alarmstate = alarmstate;
    }
    
    public int getAlarmState() {
    	return this.alarmstate;
    }

    public void setAlarmMinutes(long alarmminutes) {
    	this.alarmminutes = alarmminutes;
    }
    
    public long getAlarmMinutes() {
    	return this.alarmminutes;
    }

    public void setPriority(int priority) {
    	this.priority = priority;
    }
    
    public int getPriority() {
    	return this.priority;
    }

    public String getUri() {
        return mUri;
    }
    
    public void setUri(String _uri) {
        mUri = _uri;
    }
    
    
    /**
     * Only the scalar fields are written, under column names equal to the field names; links need
     * separate rows from getLinkContentValues, and mUri and _id are not stored.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues dbModel = new ContentValues();
        dbModel.put("kind", kind);
        dbModel.put("id", id);
        dbModel.put("etag", etag);
        dbModel.put("title", title);
        dbModel.put("selflink", selflink);
        dbModel.put("updated", updated);
        dbModel.put("deleted", deleted);
        
        dbModel.put("parent", parent);
        dbModel.put("position", position);
        dbModel.put("notes", notes);
        dbModel.put("status", status);
        dbModel.put("due", due);
        dbModel.put("completed", completed);
        dbModel.put("deleted", deleted);
        dbModel.put("hidden", hidden);
        
        dbModel.put("listid", listid);
        
        dbModel.put("alarmstate", alarmstate);
        dbModel.put("alarmminutes", alarmminutes);
        dbModel.put("priority", priority);
        dbModel.put("accounttype", accounttype);
        dbModel.put("accountname", accountname);
        
        return dbModel;
    }
    
    /**
     * Builds one link row tied to this task through the taskid column; a caller stores all links
     * by calling this once for each element of getLinks().
     */
    public ContentValues getLinkContentValues(Task.Links linkinfo) {
        ContentValues dbModel = new ContentValues();
        dbModel.put("taskid", getId());
        dbModel.put("type", linkinfo.getType());
        dbModel.put("description", linkinfo.getDescription());
        dbModel.put("link", linkinfo.getLink());
        
        return dbModel;
    }
    
    /**
     * Copies only non-null fields, so the API request leaves the rest unset. Completed time,
     * hidden, deleted, links, alarm data and priority are never sent.
     */
    public com.google.api.services.tasks.model.Task getTask(Context context, boolean isUpdate) {
        com.google.api.services.tasks.model.Task task = new com.google.api.services.tasks.model.Task();
        boolean isLocaltype = false;
        // The id is only set when updating a task of a non-local account.
        String LOCAL_ACCOUNT = context.getResources().getString(R.string.local_an_account_type);
        if(TextUtils.equals(accounttype, LOCAL_ACCOUNT))
            isLocaltype = true;
        
        
        // When isUpdate is false, no id is set, so the request carries no task id.
        if (!isLocaltype) {
            if(id != null && isUpdate == true)
            task.setId(id);
        } 
        
        if (etag != null)
            task.setEtag(etag);
        
        if (title != null)
            task.setTitle(getTitle());
        
        if (selflink != null) 
            task.setSelfLink(getSelflink());
        
        if (parent != null)
            task.setParent(parent);
        if (position != null)
            task.setPosition(position);
        if (notes != null)
            task.setNotes(notes);
        if (status != null)
            task.setStatus(status);
        // Converts the millisecond due value into an API DateTime in the device's default time
        // zone.
        if (due != -1)
            task.setDue(new com.google.api.client.util.DateTime(new Date(getDue()), java.util.TimeZone.getDefault()));
        
        return task;
    }

    /**
     * Empty, so the dump() calls in this class and in AlarmActivity do nothing.
     */
    @Override
    public void dump() {
    }

    
    /**
     * Loose match used to decide whether two tasks are the same item. TextUtils.equals treats two
     * nulls as equal, and due must match to the millisecond; for example, equal titles and notes
     * with due values 0 and -1 give false.
     */
    public static boolean isMergeCondition(TaskModel newTask, TaskModel oldTask) {
        return TextUtils.equals(newTask.title, oldTask.title) && TextUtils.equals(newTask.notes, oldTask.notes) && (newTask.due == oldTask.due);
    }
    
    /**
     * Strict comparison of the fields shown plus links and account type; position, etag, updated,
     * kind and alarm state are not compared.
     */
    public static boolean isEqualItem(TaskModel newTask, TaskModel oldTask, boolean callFromSync) {
        boolean ret = false;
        
        if(TextUtils.equals(newTask.title, oldTask.title) && 
                (newTask.deleted == oldTask.deleted) &&
                TextUtils.equals(newTask.parent, oldTask.parent) &&
                TextUtils.equals(newTask.notes, oldTask.notes) &&
                TextUtils.equals(newTask.status, oldTask.status) &&
                newTask.due == oldTask.due &&
                newTask.completed == oldTask.completed &&
                newTask.hidden == oldTask.hidden &&
                TextUtils.equals(newTask.listid, oldTask.listid)){
            // Links match as a multiset only loosely: sizes must be equal and each new link must
            // find some old link with equal type, description and URL. So new [A, A] against old
            // [A, B] passes this check.
            if(newTask.link != null && oldTask.link != null){
                if(newTask.link.size() != oldTask.link.size()){
                    return ret;
                }
                for(Task.Links nlinkItem : newTask.link){
                    boolean isSame = false;
                    for(Task.Links olinkItem : oldTask.link){
                        if(TextUtils.equals(nlinkItem.getType(), olinkItem.getType()) &&
                                TextUtils.equals(nlinkItem.getDescription(), olinkItem.getDescription()) &&
                                TextUtils.equals(nlinkItem.getLink(), olinkItem.getLink())) {
                            isSame = true; 
                        }
                    }
                    if(!isSame){
                        return false;
                    }
                }
            }
            // callFromSync true skips the alarm-time and priority checks; otherwise both must also
            // match for the result to be true.
            if(TextUtils.equals(newTask.accounttype, oldTask.accounttype)) {
                if(callFromSync || (newTask.alarmminutes == oldTask.alarmminutes && newTask.priority == oldTask.priority)){
                    ret = true;
                }
            }
        }
        
        return ret;
    }
    
    /**
     * A null, empty or all-whitespace title returns null. Otherwise the list id comes from the
     * "currentlistid" preference, or from "dbdefaultlistid" when isInsertCalendar is true.
     */
    public static TaskModel getSimpleModel(String title, Context context, boolean isInsertCalendar) {
        TaskModel ret = null;
        if(title != null && !title.trim().equals("")) {
            ret = new TaskModel(title);
            ret.setKind("tasks#task");
            String currentlistid = null;
            String deflistaccountype = null;
            String accountname = null;           
            currentlistid = PreferenceUtils.getSharedPreferences(context).
                    getString("currentlistid", null);
           
            if(isInsertCalendar)
            {
                currentlistid = PreferenceUtils.getSharedPreferences(context).
                        getString("dbdefaultlistid", null);
            }
            // Account type and name always come from the default-list preferences, even when the
            // chosen list is a different one.
            deflistaccountype =  PreferenceUtils.getSharedPreferences(context).
                    getString("defaultlistaccounttype", null);
            
            accountname =  PreferenceUtils.getSharedPreferences(context).
                    getString("accountName", null);
            
            // A missing list id or the view_all_task value is replaced by the default local list
            // id before the task id is made.
            if(currentlistid == null || TextUtils.equals(currentlistid, "view_all_task"))
                currentlistid = TaskUtils.getInstance().db_get_defaultlocallistId(context);
            
            // The id is made for the resolved list, so this step must stay after the list id is
            // settled.
            ret.setId(TaskUtils.getInstance().db_makeLocalTaskId(context.getContentResolver(), currentlistid));
            ret.setListId(currentlistid);
            ret.setUpdated(System.currentTimeMillis());
            ret.setAccountType(deflistaccountype);
            ret.setAccountName(accountname);
            ret.dump();
        }
        return ret;
    }
    
    /**
     * Same steps as getSimpleModel, except the caller supplies the list id instead of the
     * preferences.
     */
    public static TaskModel getSimpleModelByListId(String title, Context context, String listid) {
    	    TaskModel ret = null;
     	    String deflistaccountype = null;
          String accountname = null;           
          String currentlistid = null;
     	    
     	    if(title != null && !title.trim().equals("")) {
            ret = new TaskModel(title);
            ret.setKind("tasks#task");
            
            deflistaccountype =  PreferenceUtils.getSharedPreferences(context).
                    getString("defaultlistaccounttype", null);
            
            accountname =  PreferenceUtils.getSharedPreferences(context).
                    getString("accountName", null);
            
            currentlistid = listid;
            
            if(currentlistid == null || TextUtils.equals(currentlistid, "view_all_task"))
                currentlistid = TaskUtils.getInstance().db_get_defaultlocallistId(context);
            
            ret.setId(TaskUtils.getInstance().db_makeLocalTaskId(context.getContentResolver(), currentlistid));
            ret.setListId(currentlistid);
            ret.setUpdated(System.currentTimeMillis());
            ret.setAccountType(deflistaccountype);
            ret.setAccountName(accountname);
            ret.dump();
        }
        return ret;
    }
}

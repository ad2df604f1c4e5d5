/*
 * Holds one task list with the Google Tasks fields plus local ones: account, token, deleted flag,
 * default flag and database id. getContentValues turns it into a database row, getTaskList builds
 * the API object sent on insert or update, and isEqualItem decides whether sync must act on a
 * matched pair.
 */
package com.almero.app.beta.todo;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

public class TaskListModel {
	static final String TAG = "TaskModel";
	static final boolean DEBUG = false;
	
	protected String accountname;
	protected String accounttype;
	private String token;

	// my implement member
	String dbid = null;

	// google tasks api's member
		String kind = null;
		String id = null;
		String etag = null;
		String title = null;
		/**
		 * Milliseconds value compared directly against server stamps in the sync's newer-wins
		 * rule.
		 */
		long updated = 0;
		String selflink = null;
		
	// My implement members
		boolean deleted = false;
		
		boolean defaultlist = false;
	
	/**
	 * Starts with the list resource kind and the creation time; lists built from server data
	 * overwrite both.
	 */
	public TaskListModel() {
		kind = "tasks#taskList";
		updated = System.currentTimeMillis();
	}
	
	public TaskListModel(String title) {
		this();
		this.title = title;
	}
	
	public void setDbId(String id) {
		dbid = id;
	}
	
	public String getDbId() {
		return dbid;
	}
	
	 /**
	  Kind of the resource.
	  The value may be {@code null}.
	 */
	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getKind() {
		return kind;
	}
	
	 /**
	  List ID.
	  The value may be {@code null}.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	 /**
	  ETag of the resource.
	  The value may be {@code null}.
	 */
	public void setEtag(String etag) {
		this.etag = etag;
	}

	public String getEtag() {
		return etag;
	}
	
	 /**
	  Title of the task list.
	  The value may be {@code null}.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
	
	public void setUpdated(long updated){
		this.updated = updated;
	}

	public long getUpdated() {
		return updated;
	}
	
	 /**
	  Selflink for this task list.
	  The value may be {@code null}.
	 */
	public void setSelfLink(String selflink) {
		this.selflink = selflink;
	}
	
	public String getSelflink() {
		return selflink;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
	public boolean getDeleted() {
		return deleted;
	}
	
	// My implement members
	public void setAccountName(String accountname){
		this.accountname = accountname;
	}
	
	public String getAccountName() {
		return accountname;
	}
	
	public void setAccountType(String accounttype) {
		this.accounttype = accounttype;
	}
	
	public String getAccountType() {
		return accounttype;
	}
	
	public void setToken(String token){
		this.token = token;
	}
	
	public String getToken() {
		return token;
	}

	public void setDefaultList(boolean defaultlist) {
		this.defaultlist = defaultlist;
	}
		
	public boolean getDefaultList() {
		return defaultlist;
	}


	/**
	 * Booleans are stored as Boolean values, and dbid and the row key are not included.
	 */
	public ContentValues getContentValues() {
		ContentValues v = new ContentValues();
		v.put("kind", getKind());
		v.put("id", getId());
		v.put("etag", getEtag());
		v.put("title", getTitle());
		v.put("selflink", getSelflink());
		v.put("updated", getUpdated());
		v.put("deleted", getDeleted());
		v.put("accountname", getAccountName());
		v.put("accounttype", getAccountType());
		v.put("token", getToken());
		v.put("defaultlist", getDefaultList());
		
		return v;
	}
	
	public com.google.api.services.tasks.model.TaskList getTaskList(Context context, boolean isupdate) {
		com.google.api.services.tasks.model.TaskList gtl = new com.google.api.services.tasks.model.TaskList();

		String local_an_account_type = context.getResources().getString(R.string.local_an_account_type);
		// The id is sent only on updates for non-local accounts. A null accounttype makes this
		// equals call throw a NullPointerException.
		if (!accounttype.equals(local_an_account_type)) {
			if (id != null && isupdate) gtl.setId(getId());
		}
		// Kind and updated are never sent to the server.
		if (etag != null) gtl.setEtag(etag);
		if (title != null) gtl.setTitle(title);
		if (selflink != null) gtl.setSelfLink(selflink);
		return gtl;
	}
	
	public void dump() {
	}
	
	@Override
	public String toString() {
		return this.title;
	}
	
	/**
	 * Compares every field except kind, updated and dbid, so stamp-only differences count as
	 * equal.
	 */
	public static boolean isEqualItem(TaskListModel item1, TaskListModel item2) {
		boolean ret = false;
		
		// When either id is null, the fallback re-tests the same non-null condition, which is
		// false. An id of "a" against null is therefore unequal, and so are two null ids.
		if (((item1.id != null && item2.id != null) ? TextUtils.equals(item1.id, item2.id) : (item1.id != null && item2.id != null)?true:false)
			&& TextUtils.equals(item1.etag, item2.etag)
			&& TextUtils.equals(item1.title, item2.title)
			&& TextUtils.equals(item1.selflink, item2.selflink)
			&& item1.deleted == item2.deleted
			&& TextUtils.equals(item1.accountname, item2.accountname)
			&& TextUtils.equals(item1.accounttype, item2.accounttype)
			&& TextUtils.equals(item1.token, item2.token)
			&& item1.defaultlist == item2.defaultlist) {
			ret = true;
		}
		
		return ret;
	}
}

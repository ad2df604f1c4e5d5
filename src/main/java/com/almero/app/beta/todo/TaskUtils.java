/*
 * Reads and writes to-do lists, tasks and task links through the SkyToDo content provider, and
 * turns the rows it reads into TaskListModel and TaskModel objects. Most queries are limited to
 * the account name kept in shared preferences under "accountName", with the local account's
 * resource name as the fallback. Deletes from the UI only set the deleted flag, while
 * db_delete_task, db_delete_lists and db_delete_all remove rows outright. The two cursor-to-model
 * converters close the cursor they are given, so their callers' later close calls only matter when
 * a converter returned early. The single shared instance and the static scratch Time are the only
 * state kept between calls.
 */
package com.almero.app.beta.todo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Time;

import com.google.api.services.tasks.model.Task;
import com.almero.app.beta.todo.settings.PreferenceUtils;
import com.almero.provider.beta.todo.SkyToDo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no instance fields. Callers reach it through getInstance, although the package-private
 * constructor also lets classes in the same package create their own instances.
 */
public class TaskUtils
{
	private final static String TAG = "TaskUtils";
	private final static boolean DEBUG = false;

	/**
	 * Default lists hold 1 in defaultlist, so sorting DESC puts the default list first and the
	 * other lists after it.
	 */
	public final static String ORDERBY_LIST = "defaultlist DESC";
	/**
	 * Highest priority comes first. Ties are broken by the later due value, then by the larger
	 * alarmminutes, then by the most recently updated row.
	 */
	public final static String ORDERBY_TASK = "priority DESC " +
			                                   ",due DESC " +
			                                   ",alarmminutes DESC " +
			                                   ",updated DESC";

	/**
	 * Evaluates to "defaultlist=1". db_get_defaultlocallistId uses it to find the rows flagged as
	 * the default list.
	 */
	public final static String WHERE_DEFAULTLIST = String.format("%s=1", "defaultlist");

	/**
	 * Created lazily by getInstance. Because the field is public and not final, other code can
	 * also replace it.
	 */
	public static TaskUtils mInstance  = null;


	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 * Since the class keeps no instance state, any instance behaves the same as any other.
	 */
	public static TaskUtils getInstance()
	{
        if(mInstance == null)
        {
        	mInstance = new TaskUtils();
        	return mInstance;
        }
        else
        {
        	return mInstance;
        }
	}

	TaskUtils()
	{

	}

	/**
	 * Scratch Time in UTC that only getSmartAlarmWhere uses. It is overwritten on every call, so
	 * its value has no meaning between calls.
	 */
	static private Time tempTime = new Time(Time.TIMEZONE_UTC);

	/**
	 * Limits a Tasks query to rows of the current account that are not deleted. The account name
	 * is put between single quotes directly in the text, so for the account acct1 the result is
	 * "deleted=0 AND accountname='acct1'".
	 */
	public String getTaskWhere(Context context) {
		return String.format("%s=0 AND %s='%s'",
				"deleted",
				"accountname",
				getAccountName(context));
	}

	/**
	 * Produces the same text as getTaskWhere; callers apply it to the Lists table.
	 */
	public String getListWhere(Context context) {
		return String.format("%s=0 AND %s='%s'",
				"deleted",
				"accountname",
				getAccountName(context));
	}

	/**
	 * Selects open tasks (status needsAction) of the current account that are not deleted and
	 * whose due value is at or after today's UTC midnight, or is exactly -1.
	 */
	public String getSmartAlarmWhere(Context context) 
	{
		tempTime.setToNow();
		// Zeroing the hour, minute and second fields moves the current instant back to the start
		// of today. For example, 15:30 UTC becomes 00:00 UTC of the same day. normalize(true) then
		// returns that moment in milliseconds.
		tempTime.hour = 0;
		tempTime.minute = 0;
		tempTime.second = 0;
		final long todayMillis = tempTime.normalize(true);
		
		// The due bound is written as a quoted number ('%d'), and -1 is compared unquoted.
		return String.format("%s=0 AND %s='%s' AND %s='%s' AND (%s>='%d' OR %s=-1)",
				"deleted",
				"status",
				"needsAction",
				"accountname",
				getAccountName(context),
				"due",
				todayMillis,
				"due");
	}

	/**
	 * Selects tasks of the current account that are not deleted, have alarmstate 0 and whose
	 * status is anything other than completed.
	 */
	public String getAlarmWhere(Context context) {

		return  String.format("%s=0 AND %s=%d AND %s='%s' AND %s!='%s'",
				"deleted",
				"alarmstate",
				0,
				"accountname",
				getAccountName(context),
				"status",
				"completed");
	}

	/**
	 * When no "accountName" preference has been stored, the local account name from resources is
	 * returned, so the result is not null unless the stored value itself is null.
	 */
	public String getAccountName(Context context)
	{
		SharedPreferences pref = PreferenceUtils.getSharedPreferences(context);
		return pref.getString("accountName",
				              context.getResources().getString(R.string.local_an_account_name));
	}

	/******************************************************************************************
	 *
	 * 								Database Helper
	 *
	 *******************************************************************************************/

	//--------------------------------------------------------------------------------------------
	//	<List Helper>
	//--------------------------------------------------------------------------------------------
	public boolean isExistTaskList(Context context)
	{
		ContentResolver cr = context.getContentResolver();
		Cursor cs = null;

		// Returns true when the Lists table has at least one row, whatever its account or deleted
		// flag. A null cursor counts as no lists, and the finally block closes the cursor on every
		// path.
		try {
			cs = cr.query(SkyToDo.Lists.CONTENT_URI, null, null, null, null);
			if (cs == null || cs.getCount() <= 0) {
				return false;
			}
		} finally {
			if (cs != null)
				cs.close();
			cs = null;
		}

		return true;
	}

	/**
	 * The account type is bound as an argument and must match "LOCAL" exactly.
	 */
	public boolean isExistLocalTaskList(ContentResolver cr)
	{
		String where = "accounttype= ?";
		String[] arg = {"LOCAL"};

		Cursor cs = null;

		try {
			cs = cr.query(SkyToDo.Lists.CONTENT_URI, null, where, arg, null);
			if (cs == null || cs.getCount() <= 0) {
				return false;
			}
		} finally {
			if (cs != null)
				cs.close();
			cs = null;
		}

		return true;
	}

	//--------------------------------------------------------------------------------------------
	//	<Task Helper>
	//--------------------------------------------------------------------------------------------
	public void db_insert_task(ContentResolver cr, TaskModel insert) {
		// insert Tasks
		cr.insert(SkyToDo.Tasks.CONTENT_URI, insert.getContentValues());
		// insert Links
		List<Task.Links> links = insert.getLinks();
		// The task row is inserted first. Then each link becomes its own Links row, built by the
		// model for that link. When the link list is null, only the task row is written.
		if (links != null) {
			for (Task.Links link : links) {
				cr.insert(SkyToDo.Links.CONTENT_URI, insert.getLinkContentValues(link));
			}
		}
	}
	
	/**
	 * Matches on _id, the provider's row key. db_update_task_taskid matches on the id column
	 * instead.
	 */
	public void db_update_task_dbid(ContentResolver cr, String dbid, TaskModel update) {
		// update Tasks
		String where =  "_id=?";
		String[] arg = { dbid };

		cr.update(SkyToDo.Tasks.CONTENT_URI, update.getContentValues(), where, arg);
	}

	/**
	 * Every row whose id column equals taskid gets all of the model's content values.
	 */
	public void db_update_task_taskid(ContentResolver cr, String taskid, TaskModel update) {
		// update Tasks
		String where =  "id=?";
		String[] arg = { taskid };

		cr.update(SkyToDo.Tasks.CONTENT_URI, update.getContentValues(), where, arg);
	}

	/**
	 * Only the columns present in values are changed on the rows whose id matches.
	 */
	public void db_update_task(ContentResolver cr, String taskid, ContentValues values) {
		// update Tasks
		String where =  "id=?";
		String[] arg = { taskid };

		cr.update(SkyToDo.Tasks.CONTENT_URI, values, where, arg);
	}

	/**
	 * Removes the task row itself rather than flagging it. Rows in Links are not touched by this
	 * method.
	 */
	public void db_delete_task(ContentResolver cr, String taskid) {
		// delete Tasks
		String where = "id=?";
		String[] arg = { taskid };
		cr.delete(SkyToDo.Tasks.CONTENT_URI, where, arg);
	}

	/**
	 * Soft delete: the matching rows stay in the table with deleted set to true.
	 */
	public void db_delete_task_ui(ContentResolver cr, String[] taskid) {
		ContentValues values = new ContentValues();
		values.put("deleted", true);

		// mark to delete Tasks
		String where = "id = ?";
		// Builds one placeholder per id, joined with "or", so each array element binds to one ?.
		// For three ids the text is "id = ? or id = ? or id = ?". An empty array gives an empty
		// selection string.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < taskid.length; i++) {
			sb.append(where);
			if (i < taskid.length - 1)
				sb.append(" or ");
		}

		cr.update(SkyToDo.Tasks.CONTENT_URI, values, sb.toString(), taskid);
	}

	/**
	 * Flags every task of the given lists as deleted. The selection is built the same way as in
	 * db_delete_task_ui, one "listid= ?" per element.
	 */
	public void db_delete_task_bylistids(ContentResolver cr, String[] listids)
	{
		ContentValues values = new ContentValues();
		values.put("deleted", true);

		// mark to delete Tasks of lists
		String where = "listid= ?";
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < listids.length; i++) {
			sb.append(where);
			if (i < listids.length - 1) {
				sb.append(" or ");
			}
		}

		cr.update(SkyToDo.Tasks.CONTENT_URI, values, sb.toString(), listids);
	}

	/***********************************************************************************************************
	 * 
	 * 									Tasks Caching Helper
	 * 
	 ************************************************************************************************************/
	// get all task
	public void db_get_tasks(ContentResolver resolver, List<TaskModel> list) {
		// Reads every task row, whatever its account or deleted flag. taskCursorToTaskModel
		// already closes the cursor, so the close below only runs when the converter returned
		// early because of a null argument.
		Cursor cursor = resolver.query(SkyToDo.Tasks.CONTENT_URI, null, null, null, null);
		TaskUtils.getInstance().taskCursorToTaskModel(resolver, cursor, list);
		if (!cursor.isClosed())
			cursor.close();
	}

	// get complete tasks count in current list
	public int db_get_tasks_count_complete(Context context, ContentResolver cr, String defaultlistid)
	{
		// A null list id counts as the all-tasks view. In that view, neither this count nor the
		// not-complete count limits rows by list or by account.
		if(defaultlistid == null)
		{
			defaultlistid = "view_all_task";
		}

		String where = null;
		String[] arg = null;
		if (!TextUtils.equals(defaultlistid, "view_all_task")) {
			where = String.format("%s=0 AND %s='%s' AND %s=?",
					"deleted",
					"status",
					"completed",
					"listid");
			arg = new String[] {defaultlistid};
		} else {
			where = String.format("%s=0 AND %s='%s'",
					"deleted",
					"status",
					"completed");
		}

		// The count is the row count of a full query on the completed, non-deleted tasks.
		Cursor cs = cr.query(SkyToDo.Tasks.CONTENT_URI, null, where, arg, null);

		int count = cs.getCount();
		
		if (!cs.isClosed())
			cs.close();
		
		return count;
	}

	// get not complete tasks count in current list
	public int db_get_tasks_count_not_complete(Context context, ContentResolver cr, String defaultlistid)
	{
		// Follows the same steps as db_get_tasks_count_complete, but counts tasks whose status is
		// needsAction.
		if(defaultlistid == null)
		{
			defaultlistid = "view_all_task";
		}

		String where = null;
		String[] arg = null;
		if (!TextUtils.equals(defaultlistid, "view_all_task")) {
			where = String.format("%s=0 AND %s='%s' AND %s=?",
					"deleted",
					"status",
					"needsAction",
					"listid");
			arg = new String[] {defaultlistid};
		} else {
			where = String.format("%s=0 AND %s='%s'",
					"deleted",
					"status",
					"needsAction");
		}

		Cursor cs = cr.query(SkyToDo.Tasks.CONTENT_URI, null, where, arg, null);
		
		int count = cs.getCount();

		if (!cs.isClosed())
			cs.close();
		
		return count;
	}

	// get tasks of specific task id
	public void db_get_tasks(ContentResolver resolver, String taskId, List<TaskModel> list) {
		// Deleted rows are left out. Each remaining row whose id matches is appended to list, so a
		// repeated id adds more than one model.
		String where = String.format("%s=0 AND %s=?",
				"deleted",
				"id");
		String[] arg = {taskId};

		Cursor cursor = resolver.query(SkyToDo.Tasks.CONTENT_URI, null, where, arg, null);
		TaskUtils.getInstance().taskCursorToTaskModel(resolver, cursor, list);
		if (!cursor.isClosed())
			cursor.close();
	}

	// get specific category tasks model
	public void getSpeceficListTasks( Context context, String defaultlistid, List<TaskModel> list)
	{
		// Starts from the account and deleted filter, then adds a listid condition unless the view
		// is "view_all_task". Results are sorted by ORDERBY_TASK before being converted.
		String where = getTaskWhere(context);

		String[] arg = null;
		if(!defaultlistid.equals("view_all_task"))
		{
			where += " AND " + String.format("%s=?", "listid");
			arg = new String[] {defaultlistid};
		}

		ContentResolver cr = context.getContentResolver();

		Cursor cursor = cr.query(SkyToDo.Tasks.CONTENT_URI, null,
				where, arg, ORDERBY_TASK);

		TaskUtils.getInstance().taskCursorToTaskModel(cr, cursor, list);

		if (!cursor.isClosed())
			cursor.close();
	}

	// get specific category tasks model for smart alarm
	public void db_get_tasks_smartalarm(Context context, List<TaskModel> list) 
	{
		// Loads the open, current-or-undated tasks from getSmartAlarmWhere, sorted by
		// ORDERBY_TASK, and appends them to list.
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(
				SkyToDo.Tasks.CONTENT_URI,
				null,
				getSmartAlarmWhere(context),
				null,
				ORDERBY_TASK);
		TaskUtils.getInstance().taskCursorToTaskModel(cr, cursor, list);
		if (!cursor.isClosed())
			cursor.close();
	}

	// distribute tasks to another list
	public void db_update_tasks_listid(ContentResolver cr, String orgId, String newId) {
		// Moves every task whose listid is orgId, including deleted ones, to newId.
		ContentValues v = new ContentValues();
		v.put("listid", newId);

		// update Tasks
		String where =  "listid = ?";
		String[] arg = { orgId };

		cr.update(SkyToDo.Tasks.CONTENT_URI, v, where, arg);
	}

	// get local task id
	public String db_makeLocalTaskId(ContentResolver cr, String listid) {
		// The id is the list id, a dash and the current time in milliseconds, for example
		// "L1-1700000000000". The resolver argument is not read.
		return listid + "-" + Long.toString(System.currentTimeMillis());
	}

	/************************List Caching Helper****************************************/
	public void db_insert_list(ContentResolver cr, TaskListModel insert)
	{
		// The list row is built entirely from the model's content values.
		cr.insert(SkyToDo.Lists.CONTENT_URI, insert.getContentValues());
	}

	public void db_update_list(ContentResolver cr, TaskListModel update) {
		// update Lists
		String where = "id=?";
		// Rows are matched by the model's id (the id column), not by its _id.
		String[] arg = { update.getId() };

		cr.update(SkyToDo.Lists.CONTENT_URI, update.getContentValues(), where, arg);
	}

	public void db_update_list(ContentResolver cr, String listid, ContentValues values) {
		// update Lists
		String where = "id=?";
		String[] arg = { listid };

		// Only the columns present in values are changed on the rows whose id matches.
		cr.update(SkyToDo.Lists.CONTENT_URI, values, where, arg);
	}

	public void db_delete_lists(ContentResolver cr, String[] listids)
	{
		// delete Lists
		String where = "id= ?";
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < listids.length; i++) {
			sb.append(where);
			if (i < listids.length - 1)
				sb.append(" or ");
		}

		// Removes the list rows outright. The call that follows only flags their tasks as deleted,
		// so those task rows stay in Tasks.
		cr.delete(SkyToDo.Lists.CONTENT_URI, sb.toString(), listids);

		// delete Tasks for list
		db_delete_task_bylistids(cr, listids);
	}

	/**
	 * Flags the lists and then their tasks as deleted. Both selections are built with one
	 * placeholder per list id.
	 */
	public void db_delete_lists_ui(ContentResolver cr, String[] listids) {
		ContentValues values = new ContentValues();
		values.put("deleted", true);

		// mark to delete list
		String where = "id= ?";
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < listids.length; i++) {
			sb.append(where);
			if (i < listids.length - 1)
				sb.append(" or ");
		}

		cr.update(SkyToDo.Lists.CONTENT_URI, values, sb.toString(), listids);

		// mark to delete Tasks of list
		db_delete_task_bylistids(cr, listids);
	}

	// get local list id
	public String db_makeLocalListId(Context context) {

		// The id is the current account name, a dash and the current time in milliseconds.
		return getAccountName(context) + "-" + Long.toString(System.currentTimeMillis());
	}

	// get all lists
	public void db_get_lists(Context context, List<TaskListModel> taskslistmodels_db, String where, String orderby)
	{
		ContentResolver cr = context.getContentResolver();

		// The caller's where and orderby are passed as they are, with no selection arguments. Null
		// for either means all rows, or the provider's default order.
		Cursor cs = cr.query(
				SkyToDo.Lists.CONTENT_URI,
				null,
				where,
				null,
				orderby);

		TaskUtils.getInstance().taskListCursorToTaskListModel(context, cs, taskslistmodels_db);

		if (!cs.isClosed())
			cs.close();
		cs = null;
	}//end db_get_lists

	/**
	 * "view_all_task" gets a fixed literal title instead of a database lookup. Any other id is
	 * looked up among the current account's lists that are not deleted. When no row matches, the
	 * model's title is left unchanged.
	 */
	public void getTaskListName(Context context, String currentCategory, TaskListModel taskListModel) {
		if (currentCategory.equals("view_all_task")) {
			taskListModel.setTitle("전체보기");
		} else {
			ContentResolver cr = context.getContentResolver();
			String[] arg = {currentCategory};
			Cursor cursor = cr.query(
					SkyToDo.Lists.CONTENT_URI,
					null,
					getListWhere(context) +
					String.format(" AND %s=?", "id"),
					arg,
					null);
			if (cursor != null)
			{
				int listNameIndex = cursor.getColumnIndex("title");
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						taskListModel.setTitle(cursor.getString(listNameIndex));
					}
				} finally {
					cursor.close();
				}

				if (!cursor.isClosed())
					cursor.close();
				cursor = null;
			}
		}
	}

	/**
	 * Returns null when context is null or no row is flagged as default. The query does not filter
	 * by account, and the loop keeps the id of the last row with defaultlist 1, so when several
	 * rows are flagged, the last one read wins.
	 */
	public String db_get_defaultlocallistId(Context context)
	{
		String ret = null;
		if (context == null) {
			return ret;
		}

		ContentResolver cr = context.getContentResolver();

		Cursor cs = cr.query(
				SkyToDo.Lists.CONTENT_URI,
				null,
				WHERE_DEFAULTLIST,
				null,
				null);

		if (cs != null) {
			if (cs.getCount() > 0) {
				cs.moveToFirst();

				final int listidindex = cs.getColumnIndex("id");
				final int defaultlistindex = cs.getColumnIndex("defaultlist");

				if(cs.getInt(defaultlistindex) == 1)
				{
					ret = cs.getString(listidindex);
				}

				while (cs.moveToNext()) {
					if (cs.getInt(defaultlistindex) == 1) {
						ret = cs.getString(listidindex);
					}
				}
			}

			if (!cs.isClosed())
				cs.close();
		}

		return ret;
	}

	/**
	 * Empties the Lists, Tasks and Links tables for every account, including rows that are not
	 * flagged as deleted.
	 */
	public void db_delete_all(Context context) {

		if (context != null) {
			ContentResolver cr = context.getContentResolver();

			// delete Lists
			cr.delete(SkyToDo.Lists.CONTENT_URI, null, null);
			// delete Tasks
			cr.delete(SkyToDo.Tasks.CONTENT_URI, null, null);
			// delete Links
			cr.delete(SkyToDo.Links.CONTENT_URI, null, null);
		}

	}//end db_delete_all


	public Map<String, String> getListNames( Context context )
	{
		// Maps each list id to its title. Because the map is a LinkedHashMap, its order follows
		// ORDERBY_LIST, so the default list comes first. A repeated id keeps its first position
		// but takes the title of the later row.
		Map<String, String> listnames = new LinkedHashMap<String, String>();
		listnames.clear();

		ContentResolver cr = context.getContentResolver();
		Cursor cs = cr.query(	SkyToDo.Lists.CONTENT_URI,
				null,
				getListWhere(context),
				null,
				ORDERBY_LIST );

		final int listidindex = cs.getColumnIndex("id");
		final int titleindex = cs.getColumnIndex("title");
		final int accountindex = cs.getColumnIndex("accountname");
		final int defaultlistindex = cs.getColumnIndex("defaultlist");

		if (cs != null) {
			if (cs != null && cs.getCount() != 0) {
				try {
					cs.moveToFirst();
					do {
						String listname = cs.getString(titleindex);
						String accountname = cs.getString(accountindex);
						// Any nonzero defaultlist value counts as the default list.
						boolean isdefaultlist = (cs.getInt(defaultlistindex) == 0) ? false : true;
						listnames.put(cs.getString(listidindex), renameDefaultlist(context, isdefaultlist, listname, accountname));
					} while (cs.moveToNext());
				} finally {
					cs.close();
				}
			}
			if (!cs.isClosed())
				cs.close();
			cs = null;
		}
		return listnames;
	}

	/**
	 * Works like getListNames. When addall is true, a "view_all_task" entry with the localized
	 * all-lists label is placed first, ahead of the lists from the query.
	 */
	public LinkedHashMap<String, String> getListNamesByOrder(Context context, boolean addall)
	{
		LinkedHashMap<String, String> listnames = new LinkedHashMap<String, String>();
		listnames.clear();

		if(addall) {
			listnames.put("view_all_task", context.getString(R.string.category_all));
		}

		ContentResolver cr = context.getContentResolver();
		Cursor cs = cr.query(
				SkyToDo.Lists.CONTENT_URI,
				null,
				getListWhere(context),
				null,
				ORDERBY_LIST);

		final int listidindex = cs.getColumnIndex("id");
		final int titleindex = cs.getColumnIndex("title");
		final int accountindex = cs.getColumnIndex("accountname");
		final int defaultlistindex = cs.getColumnIndex("defaultlist");

		if (cs != null) {
			if (cs != null && cs.getCount() != 0) {
				try {
					cs.moveToFirst();
					do {
						String listname = cs.getString(titleindex);
						String accountname = cs.getString(accountindex);
						boolean isdefaultlist = (cs.getInt(defaultlistindex) == 0) ? false : true;
						listnames.put(cs.getString(listidindex), renameDefaultlist(context, isdefaultlist, listname, accountname));
					} while (cs.moveToNext());
				} finally {
					cs.close();
				}
			}
			if (!cs.isClosed())
				cs.close();
			cs = null;
		}
		return listnames;
	}

	public String renameDefaultlist(Context context, boolean isdefaultlist, String orgname, String accountname)
	{
		// Returns the stored title as it is; the default flag and the account name are not used.
		return orgname;
	}
	
	// resets the title of the local default list to the localized default name
	public void renameLocalDefaultList(Context context)
	{
		// Reads the preference with a null default and falls back to the local account name, which
		// gives the same result as getAccountName. Only when the current account is the local one
		// does the method rename, setting the title of every default-list row of that account to
		// the default list name from resources.
		String accountName = 
				PreferenceUtils.getSharedPreferences(context).getString("accountName", null);
		if(accountName == null)
		{
			accountName = context.getResources().getString(R.string.local_an_account_name);
		}
		
		if(accountName.equals(context.getResources().getString(R.string.local_an_account_name)))
		{
			String where = String.format("%s=1 AND %s='%s'",
					  "defaultlist",
					  "accountname", 
					  context.getResources().getString(R.string.local_an_account_name));
			ContentValues values = new ContentValues();
			values.put("title", context.getResources().getString(R.string.default_list_name));
			
			context.getContentResolver().update(SkyToDo.Lists.CONTENT_URI, values, where, null);
		}
	}

	/**
	 * Appends one model per row, in cursor order. When any argument is null, the method returns
	 * without closing the cursor; otherwise the finally block closes it even if reading throws.
	 */
	public void taskListCursorToTaskListModel(Context context, Cursor cursor, List<TaskListModel> list)
	{
		if (context == null || cursor == null || list == null) return;

		final int dbidindex = cursor.getColumnIndex("_id");
		final int kindindex = cursor.getColumnIndex("kind");
		final int idindex = cursor.getColumnIndex("id");
		final int etagindex = cursor.getColumnIndex("etag");
		final int titleindex = cursor.getColumnIndex("title");
		final int updatedindex = cursor.getColumnIndex("updated");
		final int selflinkindex = cursor.getColumnIndex("selflink");
		final int deletedindex = cursor.getColumnIndex("deleted");
		final int accountnameindex = cursor.getColumnIndex("accountname");
		final int accounttypeindex = cursor.getColumnIndex("accounttype");
		final int tokenindex = cursor.getColumnIndex("token");
		final int defaultlistindex = cursor.getColumnIndex("defaultlist");

		try {
			if (cursor.getCount() > 0) 
			{
				cursor.moveToFirst();
				do 
				{
					String listname = null;
					listname = cursor.getString(titleindex);
					String accountname = cursor.getString(accountnameindex);
					boolean isdefaultlist = (cursor.getInt(defaultlistindex) == 0) ? false : true;
					// The title passes through renameDefaultlist before the model is built, so the
					// model carries the returned name.
					listname = renameDefaultlist(context, isdefaultlist, listname, accountname);
					TaskListModel taskslistmodel = new TaskListModel(listname);

					taskslistmodel.setDbId(cursor.getString(dbidindex));
					taskslistmodel.setKind(cursor.getString(kindindex));
					taskslistmodel.setId(cursor.getString(idindex));
					taskslistmodel.setEtag(cursor.getString(etagindex));
					taskslistmodel.setUpdated(cursor.getLong(updatedindex));
					taskslistmodel.setSelfLink(cursor.getString(selflinkindex));
					taskslistmodel.setDeleted((cursor.getInt(deletedindex) == 0) ? false : true);
					taskslistmodel.setAccountName(accountname);
					taskslistmodel.setAccountType(cursor.getString(accounttypeindex));
					taskslistmodel.setToken(cursor.getString(tokenindex));
					taskslistmodel.setDefaultList(isdefaultlist);
					// dump is called on each model before it is added to the list.
					taskslistmodel.dump();
					list.add(taskslistmodel);

				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Appends one model per row that has an id. It also runs one Links query per such row, so a
	 * cursor of n tasks leads to up to n extra queries.
	 */
	public void taskCursorToTaskModel(ContentResolver resolver, Cursor cursor, List<TaskModel> list) {
		if (cursor == null || resolver == null || list == null) return;

		// retrieve indexes
		final int dbidindex = cursor.getColumnIndex("_id");

		final int taskkindindex = cursor.getColumnIndex("kind");
		final int taskidindex = cursor.getColumnIndex("id");
		final int tasketagindex = cursor.getColumnIndex("etag");
		final int tasktitleindex = cursor.getColumnIndex("title");
		final int taskupdatedindex = cursor.getColumnIndex("updated");
		final int taskselflinkindex = cursor.getColumnIndex("selflink");
		final int taskparentindex = cursor.getColumnIndex("parent");
		final int taskpositionindex = cursor.getColumnIndex("position");
		final int tasknotesindex = cursor.getColumnIndex("notes");
		final int taskstatusindex = cursor.getColumnIndex("status");
		final int taskdueindex = cursor.getColumnIndex("due");
		final int taskcompletedindex = cursor.getColumnIndex("completed");
		final int taskdeletedindex = cursor.getColumnIndex("deleted");
		final int taskhiddenindex = cursor.getColumnIndex("hidden");

		final int tasklistidindex = cursor.getColumnIndex("listid");

		final int priorityindex = cursor.getColumnIndex("priority");
		final int alarmstateindex = cursor.getColumnIndex("alarmstate");
		final int alarmminutesindex = cursor.getColumnIndex("alarmminutes");


		final int accounttypeindex = cursor.getColumnIndex("accounttype");
		final int accountnameindex = cursor.getColumnIndex("accountname");

		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					TaskModel task = new TaskModel( cursor.getString(tasktitleindex) );

					task.setDbId(cursor.getString(dbidindex));

					task.setKind(cursor.getString(taskkindindex));
					task.setId(cursor.getString(taskidindex));
					task.setEtag(cursor.getString(tasketagindex));

					// An updated value of 0 leaves the model's own default in place instead of
					// writing 0.
					if (cursor.getInt(taskupdatedindex) != 0)
						task.setUpdated(cursor.getLong(taskupdatedindex));
					task.setSelfLink(cursor.getString(taskselflinkindex));
					task.setParent(cursor.getString(taskparentindex));
					task.setPosition(cursor.getString(taskpositionindex));
					task.setNotes(cursor.getString(tasknotesindex));

					task.setStatus(cursor.getString(taskstatusindex));

					// Due and completed are copied exactly as stored, so values such as 0 or -1
					// reach the model unchanged.
					task.setDue(cursor.getLong(taskdueindex));
					task.setCompleted(cursor.getLong(taskcompletedindex));
					task.setDeleted((cursor.getInt(taskdeletedindex) == 0) ? false : true);
					// handle hidden
					task.setHidden((cursor.getInt(taskhiddenindex) == 0) ? false : true);

					// handle lists
					task.setListId(cursor.getString(tasklistidindex));

					// handle priority
					task.setPriority(cursor.getInt(priorityindex));

					//handle Alarme
					task.setAlarmState(cursor.getInt(alarmstateindex));
					task.setAlarmMinutes(cursor.getLong(alarmminutesindex));

					task.setAccountType(cursor.getString(accounttypeindex));
					task.setAccountName(cursor.getString(accountnameindex));

					// Links; only tasks with an id are added to the list
					String[] arg = {cursor.getString(taskidindex)};
					// The model is built for every row, but only rows with an id get their links
					// loaded and are added to the list.
					if (cursor.getString(taskidindex) != null) {
						Cursor linkcursor = resolver.query(SkyToDo.Links.CONTENT_URI, null, "taskid = ?", arg, null);
						try {
							// When a task has no link rows, setLinks is not called, and the model
							// keeps whatever links it held when created.
							if (linkcursor != null && linkcursor.getCount() > 0) {
								final int linktypeindex = linkcursor.getColumnIndex("type");
								final int linkdescindex = linkcursor.getColumnIndex("description");
								final int linkindex = linkcursor.getColumnIndex("link");
								List<Task.Links> linklist = new ArrayList<Task.Links>();
								linkcursor.moveToFirst();
								do {
									Task.Links link = new Task.Links();
									link.setType(linkcursor.getString(linktypeindex));
									link.setDescription(linkcursor.getString(linkdescindex));
									link.setLink(linkcursor.getString(linkindex));
									linklist.add(link);
								} while (linkcursor.moveToNext());
								task.setLinks(linklist);
							}
						} finally {
							if (linkcursor != null)
								linkcursor.close();
						}

						task.dump();
						list.add(task);
					}
				} while (cursor.moveToNext());

			}
		} finally {
			// Closes the caller's cursor after all rows have been read or after an exception.
			if (cursor != null)
				cursor.close();
		}
	}//end taskCursorToTaskModel

	/**
	 * Copies every row of the cursor into an in-memory MatrixCursor as strings, using the same
	 * column names. Returns null if the column names are null.
	 */
	public static MatrixCursor matrixCursorFromCursor(Cursor cursor) 
	{
		MatrixCursor newCursor = null;
		if (cursor.getColumnNames() != null) 
		{
			newCursor = new MatrixCursor(cursor.getColumnNames());
			int numColumns = cursor.getColumnCount();
			String data[] = new String[numColumns];
			// Moving to -1 first makes sure every row is copied, whatever position the caller left
			// the cursor at. After the loop the source cursor sits past its last row and is still
			// open.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) 
			{
				for (int i = 0; i < numColumns; i++) 
				{
					data[i] = cursor.getString(i);
				}
				// addRow copies the array's values into the MatrixCursor, so the same data array
				// can be filled again for the next row.
				newCursor.addRow(data);
			}
		}
		return newCursor;
	}

	/**
	 * First broadcasts the widget update action. Then it builds a local default list with a new
	 * account-based id and inserts it through ASyncDbHelper.
	 */
	public void makeDefalutTaskList(final Context context)
	{
		Intent updateIntent = new Intent();
		updateIntent.setAction("com.almero.app.beta.todo.APPWIDGET_UPDATE");
		context.sendBroadcast(updateIntent);
		final TaskListModel defaultlist = new TaskListModel(context.getResources().getString(R.string.default_list_name));
		final String defaultlistid = TaskUtils.getInstance().db_makeLocalListId(context);
		defaultlist.setId(defaultlistid);
		defaultlist.setAccountName(context.getResources().getString(R.string.local_an_account_name));
		defaultlist.setAccountType(context.getResources().getString(R.string.local_an_account_type));
		defaultlist.setDefaultList(true);
		
		// The onStart callback records the first-start flag, the new list id, a null current list,
		// the local account name and type, and sets isaccountremoved to true. Later getAccountName
		// calls therefore return the local account.
		ASyncDbHelper asyncdbhelper = new ASyncDbHelper(context, 
														new ASyncDbHelper.onDbHelperCb() {
															
															@Override
															public void onStart() {
																PreferenceUtils.setPreferences(context, "isfirststartapp", true);
																PreferenceUtils.setPreferences(context, "dbdefaultlistid", defaultlistid);
																PreferenceUtils.setPreferences(context, "currentlistid", null);
																PreferenceUtils.setPreferences(context, "accountName",
																		context.getResources().getString(R.string.local_an_account_name));
																PreferenceUtils.setPreferences(context,	"defaultlistaccounttype",
																		context.getResources().getString(R.string.local_an_account_type));
																PreferenceUtils.setPreferences(context, "isaccountremoved", true);
															}
															
															@Override
															public void onEnd() {}
														});
		asyncdbhelper.doInsert(defaultlist);
	}

	/**
	 * Counts blocks, not bytes: the answer is false when fewer than 10 blocks are available on
	 * external storage. With 4096-byte blocks, that means less than 40960 bytes free.
	 */
	public boolean isEnoughMemory()
	{
		File externalStorage = Environment.getExternalStorageDirectory();

		StatFs stat = new StatFs(externalStorage.toString());

		if (stat.getAvailableBlocks() < 10)
			return false;
		
		return true;
	}

	/**
	 * Returns the _id of the first row whose id matches, whatever its account or deleted flag.
	 * Returns null when no row matches or the query returns null, and the cursor is closed on
	 * every path.
	 */
	public String getDbIdByTaskId(Context context, String taskId)
	{
		Cursor cursor = null;

		String where = "id=?";
		String[] args = {taskId};
		ContentResolver cr = context.getContentResolver();

		try {
			cursor = cr.query(SkyToDo.Tasks.CONTENT_URI, null, where, args, null);

			if (cursor == null || !cursor.moveToNext()) {
				return null;
			}

			int viewIndex = cursor.getColumnIndex("_id");
			return cursor.getString(viewIndex);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
}//end TaskUtils

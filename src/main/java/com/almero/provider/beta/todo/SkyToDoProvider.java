/*
 * Serves a to-do data set of tasks, lists, task alerts and links from a SQLite database through
 * Android's content provider interface. A static URI matcher turns each request URI into an
 * integer code; query, insert, update, delete and getType switch on that code to pick a table and,
 * for single-row codes, an _id taken from the second path segment. DatabaseHelper creates the four
 * tables and, each time the database opens, builds the per-table insert helpers that insert
 * depends on, so the database must be open before any insert. Single-row URIs can also be read as
 * a plain-text stream: openTypedAssetFile queries the row and hands the cursor to writeDataToPipe
 * through a pipe. Each successful write notifies content observers of the affected URI.
 */
package com.almero.provider.beta.todo;

import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Implements PipeDataWriter so that openTypedAssetFile can pass itself to openPipeHelper as the
 * code that fills the pipe.
 */
public class SkyToDoProvider extends ContentProvider implements ContentProvider.PipeDataWriter<Cursor> {
	private static final String TAG = "SkyToDoProvider";
	
	private static final String DATABASE_NAME = "skytodo.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Identity maps handed to SQLiteQueryBuilder; they list the columns a query on each table may
	 * name, and a null projection selects every mapped column.
	 */
	private static HashMap<String, String> sTaskProjectionMap;
	private static HashMap<String, String> sListProjectionMap;
	private static HashMap<String, String> sAlertProjectionMap;
	private static HashMap<String, String> sLinksProjectionMap;
	/**
	 * Each collection code is odd and its single-row code is the next even number; query,
	 * getStreamTypes and openTypedAssetFile handle them in pairs.
	 */
	private static final int TASKS = 1;
	private static final int TASK_ID = 2;
	private static final int LISTS = 3;
	private static final int LIST_ID = 4;
	private static final int ALERTS = 5;
	private static final int ALERT_ID = 6;
	private static final int LINKS = 7;
	private static final int LINK_ID = 8;

	private static final UriMatcher sUriMatcher;
	private DatabaseHelper mOpenHelper;
	
	static {
		// A URI matching no pattern yields NO_MATCH, which query, delete, update and getType
		// reject with IllegalArgumentException; "#" accepts only a numeric segment.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.almero.app.beta.todo", "tasks", TASKS);
		sUriMatcher.addURI("com.almero.app.beta.todo", "tasks/#", TASK_ID);
		sUriMatcher.addURI("com.almero.app.beta.todo", "lists", LISTS);
		sUriMatcher.addURI("com.almero.app.beta.todo", "lists/#", LIST_ID);
		sUriMatcher.addURI("com.almero.app.beta.todo", "taskalerts", ALERTS);
		sUriMatcher.addURI("com.almero.app.beta.todo", "taskalerts/#", ALERT_ID);
		sUriMatcher.addURI("com.almero.app.beta.todo", "links", LINKS);
		sUriMatcher.addURI("com.almero.app.beta.todo", "links/#", LINK_ID);
		sTaskProjectionMap = new HashMap<String, String>();
		sTaskProjectionMap.put("_id", "_id");

		sTaskProjectionMap.put("kind", "kind");
		sTaskProjectionMap.put("id", "id");
		sTaskProjectionMap.put("etag", "etag");
		sTaskProjectionMap.put("title", "title");
		sTaskProjectionMap.put("updated", "updated");
		sTaskProjectionMap.put("selflink", "selflink");
		sTaskProjectionMap.put("parent", "parent");
		sTaskProjectionMap.put("position", "position");
		sTaskProjectionMap.put("notes", "notes");
		sTaskProjectionMap.put("status", "status");
		sTaskProjectionMap.put("due", "due");
		sTaskProjectionMap.put("completed", "completed");
		sTaskProjectionMap.put("deleted", "deleted");
		sTaskProjectionMap.put("hidden", "hidden");
		sTaskProjectionMap.put("listid", "listid");
		sTaskProjectionMap.put("alarmstate", "alarmstate");
		sTaskProjectionMap.put("alarmminutes", "alarmminutes");
		sTaskProjectionMap.put("priority", "priority");
		sTaskProjectionMap.put("accounttype", "accounttype");
		sTaskProjectionMap.put("accountname", "accountname");

		sListProjectionMap = new HashMap<String, String>();		
		sListProjectionMap.put("_id", "_id");
		sListProjectionMap.put("kind", "kind");
		sListProjectionMap.put("id", "id");
		sListProjectionMap.put("etag", "etag");
		sListProjectionMap.put("title", "title");
		sListProjectionMap.put("selflink", "selflink");
		sListProjectionMap.put("updated", "updated");
		sListProjectionMap.put("deleted", "deleted");
		sListProjectionMap.put("accountname", "accountname");
		sListProjectionMap.put("accounttype", "accounttype");
		sListProjectionMap.put("token", "token");
		sListProjectionMap.put("defaultlist", "defaultlist");

		sAlertProjectionMap = new HashMap<String, String>();		
		sAlertProjectionMap.put("_id", "_id");
		sAlertProjectionMap.put("taskid", "taskid");
		sAlertProjectionMap.put("begin", "begin");
		sAlertProjectionMap.put("end", "end");
		sAlertProjectionMap.put("alarmTime", "alarmTime");
		sAlertProjectionMap.put("creationTime", "creationTime");
		sAlertProjectionMap.put("receivedTime", "receivedTime");
		sAlertProjectionMap.put("notifyTime", "notifyTime");
		sAlertProjectionMap.put("state", "state");
		sAlertProjectionMap.put("minutes", "minutes");

		sLinksProjectionMap = new HashMap<String, String>();		
		sLinksProjectionMap.put("_id", "_id");
		sLinksProjectionMap.put("taskid", "taskid");
		sLinksProjectionMap.put("type", "type");
		sLinksProjectionMap.put("description", "description");
		sLinksProjectionMap.put("link", "link");
	
	}

	/**
	 * Fixed column orders for openTypedAssetFile; writeDataToPipe reads columns by position, so
	 * reordering these arrays changes what it prints.
	 */
	private static final String[] READ_PROJECTION_LIST= new String[] {
		"_id",						// Projection position 0, Index position 0
		"kind",						// Projection position 1, Index position 1
		"id",						// Projection position 2, Index position 2
		"etag",						// Projection position 3, Index position 3
		"title",					// Projection position 4, Index position 4
		"selflink",					// Projection position 5, Index position 5
		"updated",					// Projection position 6, Index position 6
		"deleted",					// Projection position 7, Index position 7
		"accountname",				// Projection position 8, Index position 8
		"accounttype",				// Projection position 9, Index position 9
		"token",					// Projection position 10, Index position 10
		"defaultlist"				// Projection position 11, Index position 11
	};
	private static final String[] READ_PROJECTION_TASK= new String[] {
		"_id",						// Projection position 0, Index position 0
		"kind",						// Projection position 1, Index position 1
		"id",						// Projection position 2, Index position 2
		"etag",						// Projection position 3, Index position 3
		"title",					// Projection position 4, Index position 4
		"updated",					// Projection position 5, Index position 5
		"selflink",					// Projection position 6, Index position 6
		"parent",					// Projection position 7, Index position 7
		"position",					// Projection position 8, Index position 8
		"notes",					// Projection position 9, Index position 9
		"status",					// Projection position 10, Index position 10
		"due",						// Projection position 11, Index position 11
		"completed",				// Projection position 12, Index position 12
		"deleted",					// Projection position 13, Index position 13
		"hidden",					// Projection position 14, Index position 14
		"listid",					// Projection position 15, Index position 15
		"alarmstate",				// Projection position 16, Index position 16
		"alarmminutes",				// Projection position 17, Index position 17
		"priority",					// Projection position 18, Index position 18
		"accounttype",				// Projection position 19, Index position 19
		"accountname"				// Projection position 20, Index position 20
	};
	private static final String[] READ_PROJECTION_ALERT= new String[] {
		"_id",						// Projection position 0, Index position 0
		"taskid",					// Projection position 1, Index position 1
		"begin",					// Projection position 2, Index position 2
		"end",						// Projection position 3, Index position 3
		"alarmTime",				// Projection position 4, Index position 4
		"creationTime",				// Projection position 5, Index position 5
		"receivedTime",				// Projection position 6, Index position 6
		"notifyTime",				// Projection position 7, Index position 7
		"state"						// Projection position 8, Index position 8
	};
	private static final String[] READ_PROJECTION_LINK = new String[] {
		"_id", 						// Projection position 0, Index position 0
		"taskid", 					// Projection position 1, Index position 1
		"type", 					// Projection position 2, Index position 2
		"description", 				// Projection position 3, Index position 3
		"link" 						// Projection position 4, Index position 4
	};
	/**
	 * Positions into whichever READ_PROJECTION array built the cursor, not into one array; for
	 * example position 4 is title for tasks and lists, alarmTime for alerts and link for links.
	 */
	private static final int READ_TASK_TASK_INDEX = 1;
	private static final int READ_TASK_LIST_INDEX = 2;
	private static final int READ_TASK_ALERT_INDEX = 3;
	private static final int READ_TASK_LINK_INDEX = 4;
	static ClipDescription TASK_STREAM_TYPES = new ClipDescription(null, new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN });

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is created or opened later, on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb;
		// The first switch picks the table for both codes of a pair; an unmatched code sets no
		// table but is rejected by the default case of the second switch.
		int match = sUriMatcher.match(uri);
		qb = new SQLiteQueryBuilder();
		switch (match) {
			case TASKS:
			case TASK_ID:
				qb.setTables("tasks");
				break;
			case LISTS:
			case LIST_ID:
				qb.setTables("lists");
				break;
			case ALERTS:
			case ALERT_ID:
				qb.setTables("taskalerts");
				break;	
			case LINKS:
			case LINK_ID:
				qb.setTables("links");
				break;
		}
		switch (match) {
		case TASKS:
			qb.setProjectionMap(sTaskProjectionMap);
			break;
		case TASK_ID:
			qb.setProjectionMap(sTaskProjectionMap);
			// For a URI ending in tasks/7 the path segments are "tasks" and "7", so the builder
			// adds "_id=7", which is ANDed with any caller selection.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case LISTS:
			qb.setProjectionMap(sListProjectionMap);
			break;
		case LIST_ID:
			qb.setProjectionMap(sListProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case ALERTS:
			qb.setProjectionMap(sAlertProjectionMap);
			break;
		case ALERT_ID:
			qb.setProjectionMap(sAlertProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case LINKS:
			qb.setProjectionMap(sLinksProjectionMap);
			break;
		case LINK_ID:
			qb.setProjectionMap(sLinksProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// An empty sort order becomes null, so no ORDER BY clause is sent and the row order is
		// left to SQLite.
		String orderBy = null;
		if (!TextUtils.isEmpty(sortOrder)) {
			orderBy = sortOrder;
		}
		
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		
		return qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
	}

	@Override
	public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
		// A null result for the collection codes means no stream is offered for them; only
		// single-row URIs can be opened as text.
		switch (sUriMatcher.match(uri)) {
		case TASKS:
		case LISTS:
		case ALERTS:
		case LINKS:
			return null;
		case TASK_ID:
		case LIST_ID:
		case ALERT_ID:
		case LINK_ID:
			return TASK_STREAM_TYPES.filterMimeTypes(mimeTypeFilter); 
		}		
		throw new IllegalArgumentException("Unknown URI " + uri);
	}
	
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		// A non-null result means a single-row URI whose type matched the filter; any other case
		// goes to the base class implementation.
		String[] mimeTypes = getStreamTypes(uri, mimeTypeFilter);
		if(mimeTypes != null) {
			Cursor c;
			// The projection is chosen by table; the final else covers LINK_ID, the only remaining
			// code that reaches here.
			if (sUriMatcher.match(uri) == TASKS || sUriMatcher.match(uri) == TASK_ID) 
				c = query(uri, READ_PROJECTION_TASK, null, null, null); 
			else if(sUriMatcher.match(uri) == LISTS || sUriMatcher.match(uri) == LIST_ID) 
				c = query(uri, READ_PROJECTION_LIST, null, null, null);
			else if(sUriMatcher.match(uri) == ALERTS || sUriMatcher.match(uri) == ALERT_ID) 
				c = query(uri, READ_PROJECTION_ALERT, null, null, null);
			else 
				c = query(uri, READ_PROJECTION_LINK, null, null, null);
			// The row must exist; moveToFirst also leaves the cursor on that row, which
			// writeDataToPipe reads without moving it.
			if(c==null || !c.moveToFirst()) {
				if (c != null)
					c.close();
				throw new FileNotFoundException("Unable to query " + uri);				
			}
			// openPipeHelper runs writeDataToPipe on another thread writing into the pipe and
			// returns the read end; the length is unknown because the text is streamed, and the
			// cursor now belongs to the writer, which closes it.
			return new AssetFileDescriptor(openPipeHelper(uri, mimeTypes[0], opts, c, this), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		} else
			return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
	}

	@Override
	public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts, Cursor c) {
		FileOutputStream fout = new FileOutputStream(output.getFileDescriptor());
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new OutputStreamWriter(fout, "UTF-8"));
			// Since only single-row URIs reach this method, the URI never matches TASKS, LISTS or
			// ALERTS here, so the final else runs and prints position 4, for example a task's
			// title.
			if (sUriMatcher.match(uri) == TASKS)
				pw.println(c.getString(READ_TASK_TASK_INDEX));
			else if (sUriMatcher.match(uri) == LISTS)
				pw.println(c.getString(READ_TASK_LIST_INDEX));
			else if (sUriMatcher.match(uri) == ALERTS)
				pw.println(c.getString(READ_TASK_ALERT_INDEX));
			else 
				pw.println(c.getString(READ_TASK_LINK_INDEX));
			// The output is the chosen value, an empty line, then the same value again, each ended
			// by a line separator.
			pw.println("");
			if (sUriMatcher.match(uri) == TASKS)
				pw.println(c.getString(READ_TASK_TASK_INDEX));
			else if (sUriMatcher.match(uri) == LISTS)
				pw.println(c.getString(READ_TASK_LIST_INDEX));
			else if (sUriMatcher.match(uri) == ALERTS)
				pw.println(c.getString(READ_TASK_ALERT_INDEX));
			else 
				pw.println(c.getString(READ_TASK_LINK_INDEX));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this handler exists only to
			// satisfy the checked exception.
			Log.w(TAG, "Ooops", e);
		} finally {
			// The cursor is closed here because openTypedAssetFile handed it over; flushing before
			// closing the stream pushes the buffered text into the pipe, and closing it gives the
			// reader end of stream.
			c.close();
			if(pw != null) {
				pw.flush();
			}
			try {
				fout.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}
	

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		// Only the four collection URIs insert. Single-row or unknown URIs fall through to the
		// SQLException at the end. Opening the database first makes onOpen create the inserters.
		mOpenHelper.getWritableDatabase();
		// Stays null unless an insert succeeds, in which case it is returned at once.
		Uri srUri = null;
		if (sUriMatcher.match(uri) == TASKS) {
			
			ContentValues values;
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
			
			// A missing id is built from listid and the current time, e.g. listid "a1" at
			// 1234567890123 ms gives "a1-1234567890123"; with no listid, string concatenation
			// gives "null-1234567890123".
			if (values.get("id") == null) {
				values.put("id", values.get("listid") + "-" + Long.toString(System.currentTimeMillis()));
			}
			
			// InsertHelper returns -1 when the insert throws a SQLException, so a missing NOT NULL
			// column (updated, completed or alarmstate) ends in the SQLException at the end of
			// this method.
			long rowId = mOpenHelper.notesInsert(values);
			
			if (rowId > 0) {
				// The returned URI is built from the tasks base URI defined in SkyToDo, not from
				// the incoming URI.
				srUri = ContentUris.withAppendedId(SkyToDo.Tasks.CONTENT_ID_URI_BASE, rowId);
				getContext().getContentResolver().notifyChange(srUri, null);
				return srUri;
			}
		} else if (sUriMatcher.match(uri) == LISTS) {
			ContentValues values;
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
			// The lists table requires updated, so callers must supply it here; update stamps it,
			// but insert does not.
			long rowId = mOpenHelper.foldersInsert(values);
			if (rowId > 0) {
				srUri = ContentUris.withAppendedId(SkyToDo.Lists.CONTENT_ID_URI_BASE, rowId);
				getContext().getContentResolver().notifyChange(srUri, null);
				return srUri;
			}
		} else if (sUriMatcher.match(uri) == ALERTS) {
			ContentValues values;
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
			// Make sure that the fields are all set
			if (values.containsKey("taskid") == false) {
				// Taskid defaults to 0; begin, end, alarmTime and state have no default, and a
				// second row with the same alarmTime, begin and taskid breaks the table's UNIQUE
				// rule, so both cases make the insert return -1.
				values.put("taskid", 0);
			}
			long rowId = mOpenHelper.alertsInsert(values);
			if (rowId > 0) {
				srUri = ContentUris.withAppendedId(SkyToDo.Alerts.CONTENT_ID_URI_BASE, rowId);
				getContext().getContentResolver().notifyChange(srUri, null);
				return srUri;
			}
		} else if (sUriMatcher.match(uri) == LINKS) {
			ContentValues values;
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
			long rowId = mOpenHelper.linksInsert(values);
			if (rowId > 0) {
				srUri = ContentUris.withAppendedId(SkyToDo.Links.CONTENT_ID_URI_BASE, rowId);
				getContext().getContentResolver().notifyChange(srUri, null);
				return srUri;
			}
		}

		// Reached by single-row or unknown URIs and by any insert whose row id is not positive.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Collection codes pass the caller's where clause through; single-row codes prefix it with
		// the id, e.g. tasks/7 with "status=?" becomes "_id = 7 AND status=?".
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case TASKS:
			count = db.delete("tasks", where, whereArgs);
			break;
		case TASK_ID: {
			String noteId = uri.getPathSegments().get(1);
			count = db.delete("tasks", 
				"_id = " + noteId + (where != null ? " AND " + where : ""), whereArgs); 
			break;
			}
		case LISTS:
			count = db.delete("lists", where, whereArgs);
			break;
		case LIST_ID: {
			String noteId = uri.getPathSegments().get(1);
			count = db.delete("lists",
				"_id = " + noteId + (where != null ? " AND " + where : ""), whereArgs);
			break;
			}
		case ALERTS:
			count = db.delete("taskalerts", where, whereArgs);
			break;
		case ALERT_ID: {
			String noteId = uri.getPathSegments().get(1);
			count = db.delete("taskalerts",
				"_id = " + noteId + (where != null ? " AND " + where : ""), whereArgs); 
			break;
			}
		case LINKS:
			count = db.delete("links", where, whereArgs);
			break;
		case LINK_ID: {
			String noteId = uri.getPathSegments().get(1);
			count = db.delete("links",
				"_id = " + noteId + (where != null ? " AND " + where : ""), whereArgs);
			break;
			}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers of the incoming URI are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		// Tasks and lists get updated set to the current time in milliseconds unless the caller
		// gave one; the value is put into the caller's own ContentValues object, and alerts and
		// links have no such column.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case TASKS:
			if (values.containsKey("updated") == false) {
				values.put("updated", System.currentTimeMillis());
			}
			count = db.update("tasks", values, where, whereArgs);
			break;
		case TASK_ID: {
			if (values.containsKey("updated") == false) {
				values.put("updated", System.currentTimeMillis());
			}
			String noteId = uri.getPathSegments().get(1);
			count = db.update("tasks", values, "_id = " + noteId + (where != null ? " AND " 
					+ where : ""), whereArgs);
			break;
			}
		case LISTS:
			if (values.containsKey("updated") == false) {
				values.put("updated", System.currentTimeMillis());
			}
			count = db.update("lists", values, where, whereArgs);
			break;
		case LIST_ID: {
			if (values.containsKey("updated") == false) {
				values.put("updated", System.currentTimeMillis());
			}
			// The id comes from the second path segment, as in delete, and is ANDed with any
			// caller where clause.
			String folderId = uri.getPathSegments().get(1);
			count = db.update("lists", values, "_id = " + folderId + (where != null ? " AND " 
					+ where : ""), whereArgs);
			break;
			}
		case ALERTS:
			count = db.update("taskalerts", values, where, whereArgs);
			break;
		case ALERT_ID: {
			String noteId = uri.getPathSegments().get(1);
			count = db.update("taskalerts", values, "_id = " + noteId + (where != null ? " AND " 
					+ where : ""), whereArgs);
			break;
			}
		case LINKS:
			count = db.update("links", values, where, whereArgs);
			break;
		case LINK_ID: {
			String noteId = uri.getPathSegments().get(1);
			count = db.update("links", values, "_id = " + noteId + (where != null ? " AND " 
					+ where : ""), whereArgs);
			break;
			}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// As in delete, observers are notified whatever the row count.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Package-private access to the helper for test code in the same package.
	 */
	DatabaseHelper getOpenHelperForTest() {
		return mOpenHelper;
	}
	
	/**
	 * Opens the database for writing if it is not yet open, which also runs onOpen and so builds
	 * the inserters.
	 */
	public SQLiteDatabase getDataBase() {
		return mOpenHelper.getWritableDatabase();
	}

	/**
	 * Owns the schema and the four InsertHelper objects that insert uses for each table.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Set in onOpen, so they stay null until the database has first been opened through this
		 * helper.
		 */
		private DatabaseUtils.InsertHelper mTasksInserter;
		private DatabaseUtils.InsertHelper mListsInserter;
		private DatabaseUtils.InsertHelper mAlertsInserter;
		private DatabaseUtils.InsertHelper mLinksInserter;

		/**
		 * The inserters exist only after onOpen has run, that is after the database was first
		 * opened through this helper; insert opens it before calling these.
		 */
		public long notesInsert(ContentValues values) {
			return mTasksInserter.insert(values);
		}

		public long foldersInsert(ContentValues values) {
			return mListsInserter.insert(values);
		}

		public long alertsInsert(ContentValues values) {
			return mAlertsInserter.insert(values);
		}

		public long linksInsert(ContentValues values) {
			return mLinksInserter.insert(values);
		}

		/**
		 * The null cursor factory makes SQLite use its default cursors; the version number decides
		 * whether onUpgrade runs.
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			mTasksInserter = new DatabaseUtils.InsertHelper(db, "tasks");
			mListsInserter = new DatabaseUtils.InsertHelper(db, "lists");
			mAlertsInserter = new DatabaseUtils.InsertHelper(db, "taskalerts");
			mLinksInserter = new DatabaseUtils.InsertHelper(db, "links");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// NOT NULL columns without defaults (updated, completed, alarmstate) must be present
			// on every task insert; priority defaults to 0.
			db.execSQL("CREATE TABLE tasks ("
				    + "_id INTEGER PRIMARY KEY,"
				    + "kind TEXT,"
					+ "id TEXT,"
					+ "etag TEXT,"
					+ "title TEXT,"
					+ "updated INTEGER NOT NULL,"
					+ "selflink TEXT,"
					+ "parent TEXT,"
					+ "position TEXT,"
					+ "notes TEXT,"
					+ "status TEXT,"
					+ "due INTEGER,"
					+ "completed INTEGER NOT NULL,"
					+ "deleted BOOLEAN," 
			    	+ "hidden BOOLEAN," 
					+ "listid TEXT," 
					+ "alarmstate INTEGER NOT NULL," 
				    + "alarmminutes INTEGER," 
				    + "priority  INTEGER NOT NULL DEFAULT 0," 
					+ "accounttype TEXT,"
					+ "accountname TEXT"
				    + ");");
			// In the lists table only updated is NOT NULL; defaultlist and deleted are declared
			// BOOLEAN, which SQLite stores as numbers.
			db.execSQL("CREATE TABLE lists (" 
					+ "_id INTEGER PRIMARY KEY,"
					+ "kind TEXT,"
					+ "id TEXT,"
					+ "etag TEXT,"
					+ "title TEXT,"
					+ "selflink TEXT,"
				    + "updated INTEGER NOT NULL," 
					+ "deleted BOOLEAN,"
					+ " accountname TEXT,"
					+ "accounttype TEXT,"
					+ "token TEXT,"
					+ "defaultlist BOOLEAN" 
				    + ");");
			// The UNIQUE rule over alarmTime, begin and taskid rejects a second alert with the
			// same three values.
			db.execSQL("CREATE TABLE taskalerts ("
				    + "_id INTEGER PRIMARY KEY," 
				    + "taskid INTEGER," 
				    + "begin INTEGER NOT NULL,"
				    + "end INTEGER NOT NULL," 
				    + "alarmTime INTEGER NOT NULL," 
				    + "creationTime INTEGER NOT NULL DEFAULT 0," 
				    + "receivedTime INTEGER NOT NULL DEFAULT 0," 
				    + "notifyTime INTEGER NOT NULL DEFAULT 0," 
				    + "state INTEGER NOT NULL," 
				    + "minutes INTEGER," 
				    + "UNIQUE (alarmTime, begin, taskid)" 
				    + ");");
			// Here taskid is TEXT, while in taskalerts it is INTEGER.
			db.execSQL("CREATE TABLE links ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "taskid TEXT,"
					+ "type TEXT,"
					+ "description TEXT," 
					+ "link TEXT"
				    + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Runs only when DATABASE_VERSION is raised above the stored version; it drops all
			// four tables and rebuilds them empty, so every stored row is lost.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS tasks");
			db.execSQL("DROP TABLE IF EXISTS lists");
			db.execSQL("DROP TABLE IF EXISTS taskalerts");
			db.execSQL("DROP TABLE IF EXISTS links");
			onCreate(db);
		}
	}

	@Override
	public String getType(Uri uri) {
		// Collection and single-row URIs get distinct type strings, and an unmatched URI is
		// rejected.
		int match = sUriMatcher.match(uri);
		switch (match) {
		case TASKS:
			return "vnd.almero.skytodo.cursor.task/com.almero.app.beta.todo";
		case TASK_ID:
			return "vnd.almero.skytodo.cursor.taskitem/com.almero.app.beta.todo";
		case LISTS:
			return "vnd.almero.skytodo.cursor.list/com.almero.app.beta.todo";
		case LIST_ID:
			return "vnd.almero.skytodo.cursor.listitem/com.almero.app.beta.todo";
		case ALERTS:
			return "vnd.almero.skytodo.cursor.taskalerts/com.almero.app.beta.todo";
		case ALERT_ID:
			return "vnd.almero.skytodo.cursor.taskalertitem/com.almero.app.beta.todo";
		case LINKS:
			return "vnd.almero.skytodo.cursor.links/com.almero.app.beta.todo";
		case LINK_ID:
			return "vnd.almero.skytodo.cursor.linkitem/com.almero.app.beta.todo";
		}
		throw new IllegalArgumentException("Unknown URL");
	}

}

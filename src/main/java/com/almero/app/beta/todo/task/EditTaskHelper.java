/*
 * Defines the column projections and their index constants for the tasks and task-lists queries,
 * and copies a single-row tasks cursor into a TaskModel. setModelFromCursor reads columns by
 * TASKS_INDEX_* position, so it needs a cursor queried with TASKS_PROJECTION. EditTaskFragment
 * uses these projections for its queries and this interface for its done runnable.
 */
package com.almero.app.beta.todo.task;

import android.database.Cursor;
import android.util.Log;

import com.almero.app.beta.todo.TaskModel;

public class EditTaskHelper {
    
    private static final boolean DEBUG = false;
    private static final String TAG = "EditTaskFragment";
    
    /**
     * Each index equals its column's position in TASKS_PROJECTION; reorder both together or the
     * getters will read the wrong columns.
     */
    public static final int TASKS_INDEX_TASKID = 0;
    public static final int TASKS_INDEX_LISTID = 1;
    public static final int TASKS_INDEX_TITLE = 2;
    public static final int TASKS_INDEX_NOTES = 3;
    public static final int TASKS_INDEX_DUE = 4;
    public static final int TASKS_INDEX_ALARM_MINUTES = 5;
    public static final int TASKS_INDEX_ALARM_STATE = 6;
    public static final int TASKS_INDEX_PRIORITY = 7;
    public static final int TASKS_INDEX_ACCOUNT_TYPE = 8;
    public static final int TASKS_INDEX_ACCOUNT_NAME = 9;
    public static final int TASKS_INDEX_COMPLETE = 10;    
    public static final int TASKS_INDEX_STATUS = 11;
    public static final int TASKS_INDEX_ETAG = 12;
    public static final int TASKS_INDEX_SELFLINK = 13;
    public static final int TASKS_INDEX_PARENT = 14;
    public static final int TASKS_INDEX_POSITION = 15;
    
    /**
     * Order matters: index n here is read by the TASKS_INDEX_* constant with value n.
     */
    public static final String[] TASKS_PROJECTION = new String[] {
        "id",  // 0. String
        "listid",  // 1. String
        "title",  // 2. String
        "notes",  // 3. String
        "due",  // 4. long
        "alarmminutes",  // 5. long
        "alarmstate",  // 6. int
        "priority",  // 7. int
        "accounttype",  // 8. String
        "accountname",  // 9. String
        "completed",  // 10. long
        // Saving writes the whole model back, so these are read to be kept as they are.
        "status",  // 11. String
        "etag",  // 12. String
        "selflink",  // 13. String
        "parent",  // 14. String
        "position"  // 15. String
    };
    
    /**
     * These refer to TASK_LISTS_PROJECTION; position 0 is "_id" and position 1 is the "id" column.
     */
    public static final int TASK_LISTS_INDEX_ID = 0;
    public static final int TASK_LISTS_INDEX_LISTID = 1;
    public static final int TASK_LISTS_INDEX_TITLE = 2;
    public static final int TASK_LISTS_INDEX_ACCOUNTNAME = 3;
    public static final int TASK_LISTS_INDEX_ACCOUNTTYPE = 4;
    public static final int TASK_LISTS_INDEX_KIND = 5;
    public static final int TASK_LISTS_INDEX_DELETED = 6;
    public static final int TASK_LISTS_INDEX_ETAG = 7;
    public static final int TASK_LISTS_INDEX_SELFLINK = 8;
    public static final int TASK_LISTS_INDEX_TOKEN = 9;
    public static final int TASK_LISTS_INDEX_UPDATED = 10;
    public static final int TASK_LISTS_DEFAULTLIST = 11;
    
    static public final String[] TASK_LISTS_PROJECTION = new String[] {
        "_id",  // 0
        "id",  // 1
        "title",  // 2
        "accountname",  // 3
        "accounttype",  // 4
        "kind",  // 5
        "deleted",  // 6
        "etag",  // 7
        "selflink",  // 8
        "token",  // 9
        "updated",  // 10
        "defaultlist",  // 11
    };
    
    /**
     * Callers set the code and then call run, as EditTaskFragment.Done does with its flag values.
     */
    public interface EditDoneRunnable extends Runnable {
        void setDoneCode(int code);
    }

    /**
     * Needs exactly one row. With a null model or cursor, or any other row count, it logs through
     * Log.wtf and leaves the model unchanged.
     */
    public static void setModelFromCursor(TaskModel model, Cursor cursor) {
        if (model == null || cursor == null) {
            Log.wtf(TAG, "Attempted to build non-existent model or from an incorrect query.");
            return;
        } else if (cursor.getCount() != 1) {
            Log.wtf(TAG, "Attempted to build non-existent model or from an incorrect query.");
            return;
        }

        // The cursor starts before the first row; repositioning here also lets onQueryComplete
        // read the same cursor twice, once per model.
        cursor.moveToFirst();

        model.setId(cursor.getString(TASKS_INDEX_TASKID));
        model.setListId(cursor.getString(TASKS_INDEX_LISTID));
        model.setTitle(cursor.getString(TASKS_INDEX_TITLE));
        model.setNotes(cursor.getString(TASKS_INDEX_NOTES));
        model.setDue(cursor.getLong(TASKS_INDEX_DUE));
        model.setAlarmMinutes(cursor.getLong(TASKS_INDEX_ALARM_MINUTES));
        model.setAlarmState(cursor.getInt(TASKS_INDEX_ALARM_STATE));
        model.setPriority(cursor.getInt(TASKS_INDEX_PRIORITY));
        model.setAccountType(cursor.getString(TASKS_INDEX_ACCOUNT_TYPE));
        model.setAccountName(cursor.getString(TASKS_INDEX_ACCOUNT_NAME));
        model.setCompleted(cursor.getLong(TASKS_INDEX_COMPLETE));
        model.setStatus(cursor.getString(TASKS_INDEX_STATUS));
        model.setEtag(cursor.getString(TASKS_INDEX_ETAG));
        model.setSelfLink(cursor.getString(TASKS_INDEX_SELFLINK));
        model.setParent(cursor.getString(TASKS_INDEX_PARENT));
        model.setPosition(cursor.getString(TASKS_INDEX_POSITION));
        model.setAlarmState(cursor.getInt(TASKS_INDEX_ALARM_STATE));
    }
}

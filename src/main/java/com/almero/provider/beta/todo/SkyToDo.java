/*
 * Defines the public contract of a content provider under one authority: the URIs, MIME types,
 * table names and column names for task alerts, tasks, lists and links. Only Alerts carries
 * behaviour. It inserts alert rows through a ContentResolver, reads them back to find the next
 * alarm time or to check whether an alarm exists, and arms AlarmManager broadcasts.
 * rescheduleMissedAlarms queries recent scheduled alerts and passes each distinct alarm time to
 * scheduleAlarm, which sends ACTION_EVENT_REMINDER carrying the time in both the data URI and an
 * extra. Every other nested class only holds constants and has a private constructor.
 */
package com.almero.provider.beta.todo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.format.DateUtils;

/**
 * Pure constant holder; the private constructor stops instantiation, and every nested class
 * repeats that pattern.
 */
public final class SkyToDo {
    /**
     * Action of every reminder broadcast built by scheduleAlarm, so a receiver must filter on
     * exactly this string to get the alarms.
     */
    public static final String ACTION_EVENT_REMINDER = "almero.intent.action.TASKS_REMINDER";
    /**
     * Shared by every URI and every MIME type suffix below, so changing it moves all four tables
     * to a different provider.
     */
    public static final String AUTHORITY = "com.almero.app.beta.todo";
    
    private SkyToDo() {}

    /**
     * Column names of the alert table, pulled into Alerts through implements so its queries can
     * use them unqualified.
     */
    protected interface AlertsColumns {
        String TASK_ID = "taskid";
        String BEGIN = "begin";
        String END = "end";
        String ALARM_TIME = "alarmTime";
        String CREATION_TIME = "creationTime";
        String RECEIVED_TIME = "receivedTime";
        String NOTIFY_TIME = "notifyTime";
        String STATE = "state";                     // One of the STATE_* values below
        String MINUTES = "minutes";

        // The default sort order for this table
        String DEFAULT_SORT_ORDER = BEGIN + " ASC," + "title ASC";

        /**
         * insert writes the literal 0, which equals STATE_SCHEDULED, so new rows are immediately
         * eligible for rescheduleMissedAlarms.
         */
        int STATE_SCHEDULED = 0;
        int STATE_FIRED = 1;
        int STATE_DISMISSED = 2;
    }

    /**
     * Inherits _ID and _COUNT from BaseColumns alongside the alert columns.
     */
    public static final class Alerts implements BaseColumns, AlertsColumns {
        public static final String TABLE_NAME = "taskalerts";

        public static final String CONTENT_TYPE = "vnd.almero.skytodo.cursor.taskalerts/" +
                SkyToDo.AUTHORITY;
        public static final String CONTENT_ITEM_TYPE = "vnd.almero.skytodo.cursor.taskalertitem/" +
                SkyToDo.AUTHORITY;

        private static final String PATH_STEEING = "/taskalerts";
        private static final String PATH_STEEING_ID = "/taskalerts/";
        private static final String SCHEME = "content://";

        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_STEEING);
        /**
         * Ends in a slash so a row id can be appended to it.
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_STEEING_ID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_STEEING_ID + "/#");

        /**
         * Index into Uri.getPathSegments() where the row id sits: for .../taskalerts/5 the
         * segments are taskalerts and 5, so index 1 gives 5.
         */
        public static final int ALERT_ID_PATH_POSITION = 1;

        private static final String TAG = "TaskAlerts";
        private static final boolean DEBUG = false;

        /**
         * Ascending alarm time makes equal times adjacent, which rescheduleMissedAlarms relies on
         * to schedule each time once.
         */
        private static final String SORT_ORDER_ALARMTIME_ASC = ALARM_TIME + " ASC";

        /**
         * Placeholders bind in order to now, ancient and now, selecting alerts that are still
         * scheduled, have an alarm time strictly between a day ago and now, and whose end time has
         * not passed.
         */
        private static final String WHERE_RESCHEDULE_MISSED_ALARMS =
                STATE	+ "=" + STATE_SCHEDULED + " AND " +
                ALARM_TIME + "<? AND " +
                ALARM_TIME + ">? AND " +
                END + ">=?";

        /**
         * The single placeholder takes the lower bound passed to findNextAlarmTime.
         */
        private static final String WHERE_FINDNEXTALARMTIME = ALARM_TIME + ">=?";
        /**
         * All three values must match for a row to count, so the same task with a different begin
         * or alarm time is treated as a separate alarm.
         */
        private static final String WHERE_ALARM_EXISTS = TASK_ID + "=? AND " + BEGIN + "=? AND " + ALARM_TIME + "=?";

        private Alerts() {
        }

        /**
         * Inserts a new alert in the scheduled state.
         *
         * @return the URI of the inserted alert
         */
        public static final Uri insert(ContentResolver cr, long taskid, long begin,
                long end, long alarmTime, int minutes) {
            // CREATION_TIME is the current wall clock, while received and notify times start at
            // zero. The result is whatever the provider's insert returns.
            ContentValues values = new ContentValues();
            values.put(TASK_ID, taskid);
            values.put(BEGIN, begin);
            values.put(END, end);
            values.put(ALARM_TIME, alarmTime);
            values.put(CREATION_TIME, System.currentTimeMillis());
            values.put(RECEIVED_TIME, 0);
            values.put(NOTIFY_TIME, 0);
            values.put(STATE, 0);
            values.put(MINUTES, minutes);
            return cr.insert(CONTENT_URI, values);
        }

        /**
         * Finds the next alarm after (or equal to) the given time and returns the
         * time of that alarm or -1 if no such alarm exists.
         *
         * @param cr the ContentResolver
         * @param millis the time in UTC milliseconds
         * @return the next alarm time greater than or equal to "millis", or -1 if
         * no such alarm exists.
         */
        public static final long findNextAlarmTime(ContentResolver cr, long millis) {
            String selection = ALARM_TIME + ">=" + millis;

            String ALARM_ORDER = ALARM_TIME + " ASC";

            // Binds millis as the query argument, and the ascending sort puts the smallest
            // qualifying time first. For example, rows 100, 250 and 400 with millis 200 return
            // 250.
            Cursor cursor = cr.query(CONTENT_URI,
                    new String[] { ALARM_TIME },
                    WHERE_FINDNEXTALARMTIME,
                    new String[] { Long.toString(millis) },
                    ALARM_ORDER);

            // -1 is returned when the cursor is null or has no rows.
            long alarmTime = -1;
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    alarmTime = cursor.getLong(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return alarmTime;
        }

        /**
         * Searches the task alerts table for alarms that should have fired but
         * have not and then reschedules them.
         *
         * @param cr the ContentResolver
         * @param context the Context
         * @param manager the AlarmManager
         */
        public static final void rescheduleMissedAlarms(ContentResolver cr,
                Context context, AlarmManager manager) {
            // Get all the alerts that have been scheduled but have not fired
            // and should have fired by now and are not too old.
            long now = System.currentTimeMillis();
            // DAY_IN_MILLIS is 86,400,000, so for now = 1,000,000,000 the window covers alarm
            // times above 913,600,000 and below 1,000,000,000. Older missed alarms are left alone.
            long ancient = now - DateUtils.DAY_IN_MILLIS;

            Cursor cursor = cr.query(CONTENT_URI,
                    new String[] { ALARM_TIME },
                    WHERE_RESCHEDULE_MISSED_ALARMS,
                    new String[] { Long.toString(now), Long.toString(ancient), Long.toString(now) },
                    SORT_ORDER_ALARMTIME_ASC);

            // A null cursor means nothing can be read, so no alarm is scheduled.
            if (cursor == null) {
                return;
            }

            // Remembers the last time scheduled. The -1 start keeps any valid first row from being
            // skipped.
            long alarmTime = -1;
            try {
                while (cursor.moveToNext()) {
                    long newAlarmTime = cursor.getLong(0);
                    // Rows arrive sorted, so duplicates sit together. Alarm times 500, 500 and 700
                    // schedule 500 once and then 700.
                    if (alarmTime != newAlarmTime) {
                        scheduleAlarm(context, manager, newAlarmTime);
                        alarmTime = newAlarmTime;
                    }
                }
            } finally {
                cursor.close();
            }
        }

        /*
         * Schedules a reminder broadcast for the given alarm time.
         */
        public static void scheduleAlarm(Context context, AlarmManager manager,
                long alarmTime) {
            // Callers may pass null and let the system service be looked up from the context.
            if (manager == null) {
                manager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
            }
            Intent intent = new Intent(ACTION_EVENT_REMINDER);
            // Appends the alarm time as the row id, giving for example .../taskalerts/5000. Intent
            // equality includes the data URI but not extras, so this is what makes each alarm time
            // a distinct PendingIntent; scheduling the same time again reuses the same
            // PendingIntent and replaces that alarm.
            intent.setData(ContentUris.withAppendedId(CONTENT_URI, alarmTime));
            // Receivers can read the time directly from this extra instead of parsing the URI.
            intent.putExtra("alarmTime", alarmTime);
            // Request code 0 and no flags, so the data URI alone distinguishes one reminder from
            // another.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm fires.
            manager.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
        }

        /**
         * Checks if an alarm exists for this event with the given begin and alarm times.
         *
         * @param cr the ContentResolver
         * @param eventId the eventId of the event to check
         * @param begin the begin time of the event
         * @param alarmTime the alarm time of the event
         * @return true if an alarm exists
         */
        public static final boolean alarmExists(ContentResolver cr, long eventId,
                long begin, long alarmTime) {

            // Only existence matters, so a single column is fetched.
            String[] projection = new String[] { ALARM_TIME };

            // eventId is bound to the TASK_ID column. A null sort order leaves ordering to the
            // provider.
            Cursor cursor = cr.query(CONTENT_URI, projection, WHERE_ALARM_EXISTS,
                    new String[] {
                Long.toString(eventId), Long.toString(begin), Long.toString(alarmTime)
                    },
                    null);

            try {
                // Any matching row yields true. A null cursor falls through to false.
                if (cursor != null && cursor.getCount() > 0) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return false;
        }
    }
    
    /**
     * Constants for the tasks table, plus alarm fields stored on each task row.
     */
    public static final class Tasks implements BaseColumns {

        private static final String PATH_TASKS = "/tasks";
        private static final String PATH_TASKS_ID = "/tasks/";
        private static final String SCHEME = "content://";

        /**
         * The URI to access the tasks provider via a ContentResolver.
         */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_TASKS);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_TASKS_ID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_TASKS_ID + "/#");
        
        /**
         * Same segment rule as alerts: for .../tasks/7 the id is segment 1.
         */
        public static final int TASK_ID_PATH_POSITION = 1;        

        /**
         * The MIME type for a directory of tasks.
         */
        public static final String CONTENT_TYPE = "vnd.almero.skytodo.cursor.task/" +
                AUTHORITY;

        public static final String CONTENT_ITEM_TYPE = "vnd.almero.skytodo.cursor.taskitem/" +
                AUTHORITY;

        public static final String TABLE_NAME = "tasks";

        public static final String COLUMN_NAME_TASK_ACCOUNTNAME = "accountname";
        public static final String COLUMN_NAME_TASK_ACCOUNTTYPE = "accounttype";
        /**
         * Stored as "id", which is a different column from the BaseColumns _ID column "_id".
         */
        public static final String COLUMN_NAME_TASK_TASKID = "id";
        public static final String COLUMN_NAME_TASK_LISTID = "listid";
        public static final String COLUMN_NAME_TASK_TITLE = "title";
        public static final String COLUMN_NAME_TASK_NOTES = "notes";
        public static final String COLUMN_NAME_TASK_STATUS = "status";
        public static final String COLUMN_NAME_TASK_DUE = "due";
        public static final String COLUMN_NAME_TASK_UPDATED = "updated";
        public static final String COLUMN_NAME_TASK_COMPLETE = "completed";
        public static final String COLUMN_NAME_TASK_DELETED = "deleted";
        public static final String COLUMN_NAME_TASK_HIDDEN = "hidden";
        public static final String COLUMN_NAME_TASK_PARENT = "parent";
        public static final String COLUMN_NAME_TASK_POSITION = "position";
        public static final String COLUMN_NAME_TASK_PRIORITY = "priority";
        public static final String COLUMN_NAME_TASK_KIND = "kind";
        public static final String COLUMN_NAME_TASK_SELFLINK = "selflink";
        public static final String COLUMN_NAME_TASK_ETAG = "etag";

        /**
         * Holds one of the STATE_* values declared below.
         */
        public static final String COLUMN_NAME_ALARM_STATE = "alarmstate";
        public static final String COLUMN_NAME_ALARM_MINUTES = "alarmminutes"; // Integer (minutes)

        public static final String DEFAULT_SORT_ORDER = "modified DESC";
        public static final String DEFAULT_SORT_ASC_ORDER = "modified ASC";
        
        /**
         * The two values the status column is compared against.
         */
        public static final String STATUS_NEEDSACTION = "needsAction";
        public static final String STATUS_COMPLETED = "completed";
        
        /**
         * Same numbers as the alert states, so values can be carried between the two tables
         * unchanged.
         */
        public static final int STATE_SCHEDULED = 0;
        public static final int STATE_FIRED = 1;
        public static final int STATE_DISMISSED = 2;

        /**
         * Values stored in the priority column.
         */
        public static final int TASK_PRIORITY_LEVEL_NORMAL = 0;
        public static final int TASK_PRIORITY_LEVEL_IMPORTANT = 1;

        private Tasks() {}
    }
    
    /**
     * Constants for the lists table; tasks refer to a list through their listid column.
     */
    public static final class Lists implements BaseColumns	{
        private static final String PATH_LISTS = "/lists";
        private static final String PATH_LISTS_ID = "/lists/";
        private static final String SCHEME = "content://";

        /**
         * The URI to access the lists via a ContentResolver.
         */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_LISTS);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_LISTS_ID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_LISTS_ID + "/#");

        /**
         * For .../lists/3, path segment 1 is the list id.
         */
        public static final int LIST_ID_PATH_POSITION = 1;        

        /**
         * The MIME type for a directory of lists.
         */
        public static final String CONTENT_TYPE = "vnd.almero.skytodo.cursor.list/" +
                AUTHORITY;
        public static final String CONTENT_ITEM_TYPE = "vnd.almero.skytodo.cursor.listitem/" +
                AUTHORITY;

        public static final String TABLE_NAME = "lists";
        
        public static final String COLUMN_NAME_LIST_ACCOUNTNAME = "accountname";
        public static final String COLUMN_NAME_LIST_ACCOUNTTYPE = "accounttype";
        public static final String COLUMN_NAME_LIST_LISTID = "id";
        public static final String COLUMN_NAME_LIST_TITLE = "title";
        public static final String COLUMN_NAME_LIST_ETAG = "etag";
        public static final String COLUMN_NAME_LIST_KIND = "kind";
        public static final String COLUMN_NAME_LIST_SELFLINK = "selflink";        
        public static final String COLUMN_NAME_LIST_UPDATED = "updated";
        public static final String COLUMN_NAME_LIST_DELETED = "deleted";
        public static final String COLUMN_NAME_LIST_TOKEN = "token";
        /**
         * Column that marks a list as the default one.
         */
        public static final String COLUMN_NAME_LIST_DEFAULTLIST = "defaultlist";

        public static final String DEFAULT_SORT_ORDER = "arrenge ASC";        

        private Lists() {}
    }
    
    /**
     * Constants for the links table; each row is tied to a task through taskid.
     */
    public static final class Links implements BaseColumns {
        private static final String PATH_SEARCH = "/links";
        private static final String PATH_SEARCH_ID = "/links/";
        private static final String SCHEME = "content://";

        /**
         * The URI to access the links via a ContentResolver.
         */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_SEARCH);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_SEARCH_ID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_SEARCH_ID + "/#");

        /**
         * For .../links/9, path segment 1 is the link id.
         */
        public static final int LINK_ID_PATH_POSITION = 1;        

        /**
         * The MIME type for a directory of links.
         */
        public static final String CONTENT_TYPE = "vnd.almero.skytodo.cursor.links/" +
                AUTHORITY;
        public static final String CONTENT_ITEM_TYPE = "vnd.almero.skytodo.cursor.linkitem/" +
                AUTHORITY;

        public static final String TABLE_NAME = "links";
        
        /**
         * Holds the owning task's key, and the default sort on this column keeps each task's links
         * together.
         */
        public static final String COLUMN_NAME_LINK_TASKID = "taskid";
        public static final String COLUMN_NAME_LINK_DESCRIPTION = "description";        
        public static final String COLUMN_NAME_LINK_TYPE = "type";
        public static final String COLUMN_NAME_LINK_LINK = "link";

        public static final String DEFAULT_SORT_ORDER = "taskid ASC";

        private Links() {}
    }
}

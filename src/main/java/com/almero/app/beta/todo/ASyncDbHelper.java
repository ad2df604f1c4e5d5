package com.almero.app.beta.todo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Runs one database operation off the main thread. onStart runs on the calling thread before the
 * operation, onEnd on the main thread after it; operations run one after another in call order.
 * Deletes only mark rows deleted, so the rows can still be looked up and synced afterwards.
 */
public class ASyncDbHelper {

    private final Context mContext;
    private final onDbHelperCb mCallback;

    public interface onDbHelperCb {
        void onStart();

        void onEnd();
    }

    public ASyncDbHelper(Context context, onDbHelperCb callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Returns true once the insert of the task (with its links) or of the list has been started.
     */
    public boolean doInsert(final TaskListModel model) {
        run(new Runnable() {
            public void run() {
                if (model instanceof TaskModel) {
                    TaskUtils.getInstance().db_insert_task(resolver(), (TaskModel) model);
                } else {
                    TaskUtils.getInstance().db_insert_list(resolver(), model);
                }
            }
        });
        return true;
    }

    public void doUpdateTask(final String taskId, final ContentValues values) {
        run(new Runnable() {
            public void run() {
                TaskUtils.getInstance().db_update_task(resolver(), taskId, values);
            }
        });
    }

    public void doDeleteTask(final String[] taskIds) {
        run(new Runnable() {
            public void run() {
                TaskUtils.getInstance().db_delete_task_ui(resolver(), taskIds);
            }
        });
    }

    public void doUpdateList(final String listId, final ContentValues values) {
        run(new Runnable() {
            public void run() {
                TaskUtils.getInstance().db_update_list(resolver(), listId, values);
            }
        });
    }

    /**
     * Marks the lists and all their tasks deleted.
     */
    public void dbDeleteList(final String[] listIds) {
        run(new Runnable() {
            public void run() {
                TaskUtils.getInstance().db_delete_lists_ui(resolver(), listIds);
            }
        });
    }

    /**
     * Removes every list, task and link of every account.
     */
    public void dbDeleteAll() {
        run(new Runnable() {
            public void run() {
                TaskUtils.getInstance().db_delete_all(mContext);
            }
        });
    }

    /**
     * Fills lists with the current account's undeleted lists, the default list first.
     */
    public void doQueryList(final List<TaskListModel> lists) {
        run(new Runnable() {
            public void run() {
                TaskUtils.getInstance().db_get_lists(mContext, lists,
                        TaskUtils.getInstance().getListWhere(mContext), TaskUtils.ORDERBY_LIST);
            }
        });
    }

    /**
     * Fills tasks with the undeleted task of this id. The count is not used: a task id names one
     * row.
     */
    public void doQueryTask(final String taskId, final List<TaskModel> tasks, int count) {
        run(new Runnable() {
            public void run() {
                TaskUtils.getInstance().db_get_tasks(resolver(), taskId, tasks);
            }
        });
    }

    public void doQuerySmartAlarmTask(final List<TaskModel> tasks) {
        run(new Runnable() {
            public void run() {
                TaskUtils.getInstance().db_get_tasks_smartalarm(mContext, tasks);
            }
        });
    }

    private ContentResolver resolver() {
        return mContext.getContentResolver();
    }

    private void run(final Runnable operation) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                if (mCallback != null) mCallback.onStart();
            }

            @Override
            protected Void doInBackground(Void... params) {
                operation.run();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mCallback != null) mCallback.onEnd();
            }
        }.execute();
    }
}

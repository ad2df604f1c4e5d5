package com.almero.app.beta.todo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.almero.provider.beta.todo.SkyToDo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.LocalDate;
import java.time.ZoneOffset;

/** Shared helpers of the tests: the app's background work runs inline, rows go in through the provider. */
public final class TestSupport {

    public static final long DAY = 24L * 60 * 60 * 1000;

    private TestSupport() {
    }

    /** AsyncTasks (the app's helper and CursorLoaders) run inline; their results post to the main looper. */
    public static void runBackgroundInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs everything posted to the main looper, including what the posted work posts. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** 00:00 UTC of the local date plus days, the way the app stores a deadline. */
    public static long dueInDays(int days) {
        return LocalDate.now().plusDays(days).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    public static Uri insertList(String id, String title, boolean defaultList) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("title", title);
        v.put("updated", System.currentTimeMillis());
        v.put("deleted", false);
        v.put("accountname", context().getString(R.string.local_an_account_name));
        v.put("accounttype", context().getString(R.string.local_an_account_type));
        v.put("defaultlist", defaultList);
        return context().getContentResolver().insert(SkyToDo.Lists.CONTENT_URI, v);
    }

    /** An open task of the local account; due -1 means none. */
    public static Uri insertTask(String id, String listId, String title, long due) {
        TaskModel task = new TaskModel(title);
        task.setId(id);
        task.setListId(listId);
        task.setDue(due);
        task.setAccountName(context().getString(R.string.local_an_account_name));
        task.setAccountType(context().getString(R.string.local_an_account_type));
        return context().getContentResolver().insert(SkyToDo.Tasks.CONTENT_URI, task.getContentValues());
    }
}

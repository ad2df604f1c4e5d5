package com.almero.app.beta.todo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.widget.ListView;

import com.almero.provider.beta.todo.SkyToDo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneOffset;

/** Shared helpers of the tests: the app's background work runs inline, rows go in through the provider. */
public final class TestSupport {

    public static final long DAY = 24L * 60 * 60 * 1000;

    private TestSupport() {
    }

    /**
     * Starts each test as a fresh process would: the app's process-wide singletons are dropped
     * (Robolectric keeps static fields between tests), and the host runs as runBackgroundInline says.
     */
    public static void setUpApp() {
        for (String name : new String[] {"com.almero.app.beta.todo.Controller:sInstance",
                "com.almero.app.beta.todo.alarm.AlarmNotification:mInstance",
                "com.almero.app.beta.todo.alarm.SmartAlarmNotification:mInstance",
                "com.almero.app.beta.todo.alarm.AlarmUtils:mQueryHandler",
                "com.almero.app.beta.todo.alarm.AlarmReceiver:mlastTimeMillis",
                "com.almero.app.beta.todo.widget.SkyToDoAppWidgetUtils:mListIdsPreference",
                "com.almero.app.beta.todo.widget.SkyToDoAppWidgetReceiver:isObserveLive"}) {
            try {
                Field field = Class.forName(name.split(":")[0]).getDeclaredField(name.split(":")[1]);
                field.setAccessible(true);
                Class<?> type = field.getType();
                field.set(null, type == long.class ? (Object) (-1L) : type == boolean.class ? (Object) false : null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        com.almero.app.beta.todo.widget.SkyToDoAppWidgetReceiver.mTaskModelHashMap.clear();
        runBackgroundInline();
    }

    /**
     * The host's part: AsyncTasks run inline, their results posted to the main looper, which
     * idle() runs; and the framework's clock (Time.setToNow) shows the real time, not Robolectric's
     * start at 1970.
     */
    public static void runBackgroundInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /**
     * Runs everything posted to the loopers (the main one and workers such as AsyncQueryHandler's),
     * including what the posted work posts.
     */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** The next service start of the app that resolves to this class; other starts are passed over. */
    public static Intent nextStartedService(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getName().equals(context().getPackageManager().resolveService(intent, 0).serviceInfo.name)) {
                return intent;
            }
        }
        return null;
    }

    /** Taps the item of a list (a menu, a dialog's choices, a preference screen) shown with this text. */
    public static void clickItem(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            String shown = String.valueOf(item instanceof Preference ? ((Preference) item).getTitle() : item);
            if (text.equals(shown)) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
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

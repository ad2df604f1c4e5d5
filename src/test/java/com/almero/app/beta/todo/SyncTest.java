/*
 * Checks sync end to end by comparing three views of the data. Before each test, app and server
 * state are reset and two local lists are seeded with one task each. A test then launches
 * MainActivity, presses the sync menu item and runs the SyncTaskService the app asked for by hand.
 * serverTasks gives the server's "list/task" titles, dump gives the raw local provider rows, and
 * screen gives the titles the main list shows. A second sync with nothing changed must leave both
 * dump and serverTasks unchanged.
 */
package com.almero.app.beta.todo;

import static com.almero.app.beta.todo.TestSupport.context;
import static com.almero.app.beta.todo.TestSupport.idle;
import static com.almero.app.beta.todo.TestSupport.insertList;
import static com.almero.app.beta.todo.TestSupport.insertTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import com.almero.app.beta.todo.main.MainActivity;
import com.almero.app.beta.todo.main.MainFragment;
import com.almero.app.beta.todo.main.MainListAdapter;
import com.almero.provider.beta.todo.SkyToDo;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Google Tasks sync from the main menu, against the in-process Tasks service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * The server client built in setUp and the auth token registered for ME share this value.
     */
    private static final String TOKEN = "token-of-me";
    private static final Account ME = new Account("me@example.com", "com.google");

    private MainActivity activity;
    private Tasks server;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        Tasks.reset();
        server = new Tasks.Builder(null, new GsonFactory(), new GoogleCredential().setAccessToken(TOKEN)).build();
        // The asserts expect the task of the list inserted with true to land in the server's
        // "Default List", while "Work" goes up under its own title.
        insertList("local-1", "My tasks", true);
        insertList("local-2", "Work", false);
        insertTask("local-1-1", "local-1", "Buy milk", -1);
        insertTask("local-2-1", "local-2", "Write report", -1);
    }

    private void addGoogleAccount() {
        // The token type is "oauth2:" followed by the Tasks scope, paired with the shared TOKEN.
        shadowOf(AccountManager.get(context())).addAccount(ME);
        AccountManager.get(context()).setAuthToken(ME, "oauth2:https://www.googleapis.com/auth/tasks", TOKEN);
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** Syncs from the main menu; the host then runs the service the app started. */
    private void sync() {
        // The host does not run services on its own, so the intent the app sent is replayed into a
        // built service with flags 0 and start id 1. Idling afterwards lets any posted work finish
        // before asserts.
        shadowOf(activity).clickMenuItem(R.id.action_synctask);
        idle();
        Intent service = TestSupport.nextStartedService(SyncTaskService.class);
        Robolectric.buildService(SyncTaskService.class, service).create().startCommand(0, 1);
        idle();
    }

    /**
     * Rows include section headers as well as tasks: the asserts expect "Today" and "Completed"
     * among these titles.
     */
    private List<String> screen() {
        MainFragment fragment = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.main_pane);
        MainListAdapter adapter = fragment.getMainListView().getMainListAdater();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((MainListAdapter.ItemInfo) adapter.getItem(i)).title);
        }
        return titles;
    }

    /**
     * Returns null when no server list has the title.
     */
    private TaskList serverList(String title) throws Exception {
        for (TaskList list : server.tasklists().list().execute().getItems()) {
            if (title.equals(list.getTitle())) return list;
        }
        return null;
    }

    /**
     * A sorted set makes the comparison independent of order; two tasks with the same list and
     * title count once.
     */
    private TreeSet<String> serverTasks() throws Exception {
        TreeSet<String> titles = new TreeSet<String>();
        for (TaskList list : server.tasklists().list().execute().getItems()) {
            for (Task task : server.tasks().list(list.getId()).execute().getItems()) {
                titles.add(list.getTitle() + "/" + task.getTitle());
            }
        }
        return titles;
    }

    /**
     * Rows are ordered by _id, cells end in '|' and rows in a newline, so two dumps of unchanged
     * tables give equal strings. A null cell shows as "null".
     */
    private static String dump() {
        StringBuilder rows = new StringBuilder();
        for (android.net.Uri uri : new android.net.Uri[] {SkyToDo.Lists.CONTENT_URI, SkyToDo.Tasks.CONTENT_URI}) {
            try (Cursor c = context().getContentResolver().query(uri, null, null, null, "_id")) {
                while (c.moveToNext()) {
                    for (int i = 0; i < c.getColumnCount(); i++) rows.append(c.getString(i)).append('|');
                    rows.append('\n');
                }
            }
        }
        return rows.toString();
    }

    @Test
    public void aSyncSendsLocalTasksUpBringsTheAccountsDownAndASecondChangesNothing() throws Exception {
        addGoogleAccount();
        Task fromWeb = new Task();
        fromWeb.setTitle("From the web");
        server.tasks().insert(serverList("Default List").getId(), fromWeb).execute();
        launch();
        sync();

        assertEquals(new TreeSet<String>(List.of("Default List/Buy milk", "Default List/From the web", "Work/Write report")),
                serverTasks());
        assertEquals("me@example.com", TaskUtils.getInstance().getAccountName(context()));
        assertEquals(new TreeSet<String>(List.of("Today", "Buy milk", "From the web", "Write report")),
                new TreeSet<String>(screen()));
        assertEquals(3, activity.getActionBar().getNavigationItemCount());

        String before = dump();
        TreeSet<String> serverBefore = serverTasks();
        sync();
        assertEquals(before, dump());
        assertEquals(serverBefore, serverTasks());
    }

    /**
     * The where clause is raw SQL with no arguments. Every value is stored as its string, so 1
     * becomes "1".
     */
    private static void setColumn(String where, String column, Object value) {
        ContentValues v = new ContentValues();
        v.put(column, String.valueOf(value));
        context().getContentResolver().update(SkyToDo.Tasks.CONTENT_URI, v, where, null);
    }

    /**
     * Gives the first matching row's value, or null when no task has that title; so a null title
     * means the task is gone.
     */
    private static String column(String title, String column) {
        try (Cursor c = context().getContentResolver().query(SkyToDo.Tasks.CONTENT_URI, null, "title=?", new String[] {title}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    @Test
    public void changesOnEitherSideReachTheOtherAtTheNextSync() throws Exception {
        addGoogleAccount();
        launch();
        sync();
        Thread.sleep(5);
        // Here: "Buy milk" renamed and "Write report" deleted; a reminder and importance set.
        setColumn("title='Buy milk'", "title", "Buy oat milk");
        // Ticked done: the app sends the status, the service stamps the completion time.
        setColumn("title='Buy oat milk'", "status", "completed");
        setColumn("title='Buy oat milk'", "completed", System.currentTimeMillis());
        setColumn("title='Write report'", "deleted", 1);
        Thread.sleep(5);
        // There, later: a new task, and an edit of a task whose reminder is set here.
        String defaultList = serverList("Default List").getId();
        Task added = new Task();
        added.setTitle("Call the bank");
        server.tasks().insert(defaultList, added).execute();
        ((android.widget.TextView) activity.findViewById(R.id.autoinput)).setText("Water plants");
        activity.findViewById(R.id.input_confirm).performClick();
        idle();
        assertEquals("com.google", column("Water plants", "accounttype"));
        sync();
        Thread.sleep(5);
        setColumn("title='Water plants'", "priority", 1);
        // The alarm value set here must come back unchanged after the server edits the same task
        // (checked below).
        setColumn("title='Water plants'", "alarmminutes", 4102444800000L);
        setColumn("title='Water plants'", "alarmstate", 0);
        Thread.sleep(5);
        // On the server, "Water plants" gets notes and "Call the bank", which already synced down,
        // is deleted.
        for (Task task : server.tasks().list(defaultList).execute().getItems()) {
            if ("Water plants".equals(task.getTitle())) {
                task.setNotes("the ferns too");
                server.tasks().update(defaultList, task.getId(), task).execute();
            } else if ("Call the bank".equals(task.getTitle())) {
                server.tasks().delete(defaultList, task.getId()).execute();
            }
        }
        // The task still exists locally before this sync, so its removal afterwards comes from the
        // sync.
        assertEquals("needsAction", column("Call the bank", "status"));
        sync();

        // Local rename, completion and deletion reached the server. The server's notes edit and
        // deletion came down, and the local priority and alarm survived the server edit.
        assertEquals(new TreeSet<String>(List.of("Default List/Buy oat milk", "Default List/Water plants")), serverTasks());
        assertNull(column("Call the bank", "title"));
        assertEquals("the ferns too", column("Water plants", "notes"));
        assertEquals("completed", column("Buy oat milk", "status"));
        assertNotEquals("0", column("Buy oat milk", "completed"));
        assertEquals("1", column("Water plants", "priority"));
        assertEquals("4102444800000", column("Water plants", "alarmminutes"));
        assertNull(column("Write report", "title"));
        // The completed task brings a "Completed" header onto the screen.
        assertEquals(new TreeSet<String>(List.of("Today", "Buy oat milk", "Water plants", "Completed")),
                new TreeSet<String>(screen()));
    }

    @Test
    public void withoutAGoogleAccountSyncAsksToAddOneAndChangesNothing() {
        launch();
        String before = dump();
        shadowOf(activity).clickMenuItem(R.id.action_synctask);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context().getString(R.string.add_an_account),
                shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Null here means the app asked for no SyncTaskService start.
        assertNull(TestSupport.nextStartedService(SyncTaskService.class));
        assertEquals(before, dump());
    }
}

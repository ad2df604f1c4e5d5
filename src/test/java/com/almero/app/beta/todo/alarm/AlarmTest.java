/*
 * Drives reminders end to end through the app's own screens, service and receiver, with the test
 * doing the host's part. setUp clears leftover app state, inserts the default list "A" and selects
 * the local account. remind gives a task a reminder time. startApp launches MainActivity and runs
 * the AlarmService start it queues by hand, since Robolectric only records service starts. Each
 * test then fires alarms from ShadowAlarmManager, sends the notification's PendingIntents and
 * builds the activity each one starts, calling idle() after every step so posted work and query
 * callbacks finish. Task state is read back from the provider through column.
 */
package com.almero.app.beta.todo.alarm;

import static com.almero.app.beta.todo.TestSupport.context;
import static com.almero.app.beta.todo.TestSupport.dueInDays;
import static com.almero.app.beta.todo.TestSupport.idle;
import static com.almero.app.beta.todo.TestSupport.insertList;
import static com.almero.app.beta.todo.TestSupport.insertTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.beta.todo.TestSupport;
import com.almero.app.beta.todo.detailview.DetailViewActivity;
import com.almero.app.beta.todo.main.MainActivity;
import com.almero.app.beta.todo.settings.PreferenceUtils;
import com.almero.provider.beta.todo.SkyToDo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Reminders and the smart alarm; the tests do the host's part: run services, fire alarms, launch full-screen intents. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * One hour in milliseconds; reminders are set this far past the real clock, which setUpApp
     * also copies into SystemClock.
     */
    private static final long HOUR = 3600 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AlarmManager: it lists what the app scheduled, and fireAlarm delivers
     * one of those alarms.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Must run first: it resets the static singletons an earlier test left behind and makes
        // AsyncTasks run inline, before any insert or activity.
        TestSupport.setUpApp();
        alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        // Every task in this class goes into this list, since remind and the account test both use
        // "A".
        insertList("A", "Home", true);
        // Selects the local account by name; the account-removal test overrides this with a synced
        // account.
        PreferenceUtils.setPreferences(app, "accountName", app.getString(com.almero.app.beta.todo.R.string.local_an_account_name));
    }

    /**
     * Inserts an open task due tomorrow, then writes the reminder columns with a separate update
     * matched by id; alarmminutes receives an absolute time in epoch milliseconds, such as now +
     * HOUR.
     */
    private static void remind(String id, String title, long at) {
        insertTask(id, "A", title, dueInDays(1));
        ContentValues v = new ContentValues();
        v.put("alarmminutes", at);
        v.put("alarmstate", 0);
        context().getContentResolver().update(SkyToDo.Tasks.CONTENT_URI, v, "id=?", new String[] {id});
    }

    /** Starts the app and runs the AlarmService its start asks for. */
    private void startApp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The start is expected to queue exactly one service intent, for AlarmService.
        // startCommand(0, 1) then runs onStartCommand with no flags and start id 1, and idle lets
        // the service's queries finish and its alarms get set.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
        idle();
    }

    /**
     * Every notification the shadow NotificationManager has recorded, with no filter.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void eachReminderIsArmedAndFiringShowsTheNotificationAndTheDialog() throws Exception {
        long soon = System.currentTimeMillis() + HOUR;
        remind("A-1", "Dentist", soon);
        // The second reminder lies one hour after the first, so the two alarms have distinct
        // times: now+1h and now+2h.
        remind("A-2", "Call mom", soon + HOUR);
        startApp();
        assertEquals(2, alarms.getScheduledAlarms().size());

        // The earliest scheduled alarm, which has to be Dentist's at now+1h.
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertEquals(soon, first.triggerAtTime);
        alarms.fireAlarm(first);
        // Runs what the delivered alarm posts, until the notification exists.
        idle();
        Notification notification = notifications().get(0);
        assertEquals("Dentist", notification.extras.getString(Notification.EXTRA_TITLE));

        // The host shows the full-screen reminder dialog; "completed" marks the task done.
        notification.fullScreenIntent.send();
        // Sending the full-screen intent only records an activity start; the test builds
        // AlarmActivity from that intent the way the host would.
        AlarmActivity dialogScreen = Robolectric.buildActivity(AlarmActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(com.almero.app.beta.todo.R.id.task_alarm_title);
        assertEquals("Dentist", title.getText().toString());
        // Readable: the title contrasts with the background of the dialog that shows it.
        android.content.res.TypedArray theme = dialog.getContext().obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
        // A default of 0 is used if the theme lacks colorBackground.
        int background = theme.getColor(0, 0);
        theme.recycle();
        // Color.luminance ranges over 0 to 1, so a white background (1.0) with black text (0.0)
        // differs by 1.0 and passes, while grey text of 0.6 on white differs by 0.4 and fails.
        assertTrue(Math.abs(android.graphics.Color.luminance(background) - android.graphics.Color.luminance(title.getCurrentTextColor())) > 0.5f);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("completed", column("A-1", "status"));
        assertTrue(dialogScreen.isFinishing());
        // Completing A-1 removes only its alarm: of the two, only A-2's at soon + HOUR is left.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(soon + HOUR, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void doLaterClosesTheDialogAndTheNotificationOpensTheTask() throws Exception {
        remind("A-1", "Dentist", System.currentTimeMillis() + HOUR);
        startApp();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        Notification notification = notifications().get(0);
        notification.fullScreenIntent.send();
        AlarmActivity dialogScreen = Robolectric.buildActivity(AlarmActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(dialogScreen.isFinishing());
        assertEquals("needsAction", column("A-1", "status"));

        // The notification's tap intent opens the task in DetailViewActivity, and once that screen
        // is set up the notification is expected to be gone.
        notification.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        DetailViewActivity detail = Robolectric.buildActivity(DetailViewActivity.class, open).setup().get();
        idle();
        assertFalse(detail.isFinishing());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void afterARebootTheRemindersAreArmedAgain() {
        remind("A-1", "Dentist", System.currentTimeMillis() + HOUR);
        // The boot broadcast is handed straight to the receiver; it is expected to start a
        // service.
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent service = shadowOf(app).getNextStartedService();
        // Only create() is run here, with no startCommand, and the test still expects the reminder
        // armed once the loopers idle.
        Robolectric.buildService(AlarmService.class, service).create();
        idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void removingTheSyncedAccountClearsItsDataAndMakesAFreshDefaultList() {
        // A synced account is added to the shadow AccountManager and made the current one, so its
        // removal can be observed.
        Account me = new Account("me@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(me);
        PreferenceUtils.setPreferences(app, "accountName", me.name);
        insertTask("A-1", "A", "Dentist", -1);
        startApp();
        // Removal notifies the app's account listeners; idle runs what they post.
        AccountManager.get(app).removeAccountExplicitly(me);
        idle();
        // Afterwards the current account is the local one again, no task rows are left, and the
        // only list is a new one titled "My tasks"; list "A" is gone too.
        assertEquals(app.getString(com.almero.app.beta.todo.R.string.local_an_account_name),
                PreferenceUtils.getSharedPreferences(app).getString("accountName", null));
        try (Cursor c = context().getContentResolver().query(SkyToDo.Tasks.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        try (Cursor c = context().getContentResolver().query(SkyToDo.Lists.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("My tasks", c.getString(c.getColumnIndex("title")));
        }
    }

    /**
     * Reads one column of the task with this id; the row must exist, since moveToFirst's result is
     * not checked.
     */
    private static String column(String id, String column) {
        try (Cursor c = context().getContentResolver().query(SkyToDo.Tasks.CONTENT_URI, null, "id=?", new String[] {id}, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndex(column));
        }
    }
}

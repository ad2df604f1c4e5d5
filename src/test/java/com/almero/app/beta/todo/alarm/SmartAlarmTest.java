/*
 * Tests the smart alarm, a repeating alarm set from the settings screens that reminds of open
 * tasks. setUp clears app state, inserts list "A" with one open task that has no deadline, selects
 * the local account and creates AlarmService. turnOnDailyAt0830 walks from SettingsActivity into
 * SmartAlarmActivity and, through setStartAndRepeat, sets the start time and repeat using
 * clickItem and the latest dialog. The tests then read the stored preferences and the scheduled
 * alarm, fire it, and follow the notification into AlarmSmartActivity. One test switches the
 * default time zone so that its clock arithmetic stays within one day.
 */
package com.almero.app.beta.todo.alarm;

import static com.almero.app.beta.todo.TestSupport.clickItem;
import static com.almero.app.beta.todo.TestSupport.context;
import static com.almero.app.beta.todo.TestSupport.idle;
import static com.almero.app.beta.todo.TestSupport.insertList;
import static com.almero.app.beta.todo.TestSupport.insertTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TestSupport;
import com.almero.app.beta.todo.settings.PreferenceUtils;
import com.almero.app.beta.todo.settings.SettingsActivity;
import com.almero.app.beta.todo.settings.SmartAlarmActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SmartAlarmTest {

    /**
     * The repeat interval expected for "Every day".
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    /** Held as the system holds a running service: its preference listener is weakly referenced. */
    private AlarmService service;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        insertList("A", "Home", true);
        // Due -1 means no deadline; the task is still expected in the digest as an open task.
        insertTask("A-1", "A", "Pay rent", -1);
        PreferenceUtils.setPreferences(app, "accountName", app.getString(R.string.local_an_account_name));
        // Created before any test changes the settings, so the service is there when the
        // preferences change.
        service = Robolectric.buildService(AlarmService.class).create().get();
        idle();
    }

    /** Opens the smart-alarm settings from the settings screen and sets a daily alarm at 08:30. */
    private SmartAlarmActivity turnOnDailyAt0830() {
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Tapping this settings entry records a start of SmartAlarmActivity, which is then built
        // from that intent.
        clickItem(settings.getListView(), "Smart alarm");
        SmartAlarmActivity screen = Robolectric.buildActivity(SmartAlarmActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // On this screen the same title is the on/off entry; each tap toggles it, as
        // turnedOffItStops relies on.
        clickItem(screen.getListView(), "Smart alarm");
        setStartAndRepeat(screen, 8, 30, "Every day");
        return screen;
    }

    private static void setStartAndRepeat(SmartAlarmActivity screen, int hour, int minute, String repeat) {
        clickItem(screen.getListView(), "Start time");
        // "Start time" opens a TimePickerDialog, which is then the latest dialog.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the saved start time reach the alarm scheduling before the repeat is chosen.
        idle();
        clickItem(screen.getListView(), "Repeat");
        // Picks the repeat entry by its text in the list dialog; clickItem idles after the tap.
        clickItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), repeat);
    }

    @Test
    public void turnedOnItFiresAtItsTimeWithTheOpenTasksAndAgainAfterItsPeriod() throws Exception {
        turnOnDailyAt0830();
        assertTrue(PreferenceUtils.getSharedPreferences(app).getBoolean("preferences_use_smart_alarm", false));
        // "Every day" is stored as period 3.
        assertEquals(3, PreferenceUtils.getSharedPreferences(app).getInt("preference_smartalarm_period", -1));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();

        // A daily repeating alarm whose trigger is an 08:30 local time after the current time.
        assertEquals(DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        alarms.fireAlarm(alarm);
        idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        // Two actions on the notification; the snooze test uses the first one.
        assertEquals(2, notification.actions.length);
        assertNotNull(notification.contentIntent);
        notification.fullScreenIntent.send();
        // The full-screen intent starts AlarmSmartActivity, which shows the open tasks as a list
        // dialog.
        AlarmSmartActivity digest = Robolectric.buildActivity(AlarmSmartActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        ListView tasks = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Pay rent", tasks.getItemAtPosition(0));
        clickItem(tasks, "Pay rent");
        // Tapping a task in the digest opens it by its id in the detailview_taskid extra.
        assertEquals("A-1", shadowOf(digest).getNextStartedActivity().getStringExtra("detailview_taskid"));
    }

    @Test
    public void snoozeFromTheNotificationClosesItWithoutTheDialog() throws Exception {
        turnOnDailyAt0830();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Sending the first action records a start of AlarmSmartActivity; the latest dialog is
        // saved beforehand so any new one would show up.
        shadowOf(manager).getNotification(0).actions[0].actionIntent.send();
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(AlarmSmartActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle();
        assertNull(shadowOf(manager).getNotification(0));
        // The notification is cancelled and the latest dialog is still the same one, so snoozing
        // opened no dialog.
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void turnedOffItStopsAndAnOldStartIsNotFiredAtOnce() {
        SmartAlarmActivity screen = turnOnDailyAt0830();
        clickItem(screen.getListView(), "Smart alarm");
        // Turning the switch off leaves no scheduled alarm.
        assertEquals(0, alarms.getScheduledAlarms().size());

        PreferenceUtils.getSharedPreferences(app).edit()
                .putLong("smartalarmtime", System.currentTimeMillis() - 3 * DAY - 3600 * 1000L).commit();
        clickItem(screen.getListView(), "Smart alarm");
        // Turning the switch back on must arm a time after now rather than that old start.
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
    }

    @Test
    public void aStartEarlierTodayIsArmedAtTheNextSlotOfItsPeriod() {
        TimeZone zone = TimeZone.getDefault();
        // The zone is swapped for this test only and restored in finally, since the default is
        // shared by the whole JVM.
        TimeZone.setDefault(zoneBetween3And22WithMinuteUnder40());
        try {
            SmartAlarmActivity screen = turnOnDailyAt0830();
            // A start 170 minutes back with a 3-hour (180-minute) period puts the next slot 10
            // minutes ahead. The picker keeps only hour and minute, so the seconds fall away: at
            // 14:25:40 the start is 11:35, the slot 14:35, and the delay 9 min 20 s, hence the
            // range (9, 10] minutes.
            LocalTime start = LocalTime.now().minusMinutes(170);
            setStartAndRepeat(screen, start.getHour(), start.getMinute(), "Every 3 hours");
            long in = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
            assertTrue(in + " ms", in > 9 * 60 * 1000L && in <= 10 * 60 * 1000L);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** So that 2 h 50 min ago is on the same day and in an earlier hour with a later minute. */
    private static TimeZone zoneBetween3And22WithMinuteUnder40() {
        ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
        if (utc.getMinute() < 40) {
            // Etc/GMT+N means UTC−N, so either branch makes local time 12:mm. For example, 07:15
            // UTC gives Etc/GMT-5, which is 12:15 local, and 170 minutes earlier is 09:25.
            return TimeZone.getTimeZone("Etc/GMT" + (utc.getHour() >= 12 ? "+" : "-") + Math.abs(utc.getHour() - 12));
        }
        // Kolkata is UTC+5:30, which turns UTC minutes 40–59 into 10–29. When its hour is 22 to 2,
        // Marquesas (UTC−9:30) is 15 hours behind it, which gives hours 7 to 11 with the same
        // minutes.
        int hour = utc.plusMinutes(330).getHour();
        return TimeZone.getTimeZone(hour >= 3 && hour < 22 ? "Asia/Kolkata" : "Pacific/Marquesas");
    }
}

/*
 * Drives the task editor activity under Robolectric through each way it is opened: the main menu's
 * new-task item, quick add's detail button, an event sent through the Controller, and a plain
 * intent with a taskId extra. Each test fills in or changes fields, presses the done action, and
 * then reads the saved row back through the content resolver. setUp seeds two lists, Home (A) and
 * Work (B). A test that changes the default time zone relies on the @After method to restore the
 * zone captured when the instance was built.
 */
package com.almero.app.beta.todo.task;

import static com.almero.app.beta.todo.TestSupport.context;
import static com.almero.app.beta.todo.TestSupport.dueInDays;
import static com.almero.app.beta.todo.TestSupport.idle;
import static com.almero.app.beta.todo.TestSupport.insertList;
import static com.almero.app.beta.todo.TestSupport.insertTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TestSupport;
import com.almero.app.beta.todo.main.MainActivity;
import com.almero.app.beta.todo.picker.CalendarTypeDatePickerDialog;
import com.almero.provider.beta.todo.SkyToDo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EditTaskTest {

    /**
     * Captured at construction, before any test changes the default, so restoreZone can put it
     * back and later tests in the same JVM see the original zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private EditTaskActivity editor;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        insertList("A", "Home", true);
        insertList("B", "Work", false);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Opens the editor the way the app does: through the intent the caller started. */
    private void open(Intent intent) {
        // The editor is kept in a field so that done() and the assertions act on the latest one;
        // opening again replaces it.
        editor = Robolectric.buildActivity(EditTaskActivity.class, intent).setup().get();
        idle();
    }

    private MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * Reads one column of the first row matching the raw where clause, or null when no row
     * matches; try-with-resources closes the cursor either way.
     */
    private String column(String where, String column) {
        try (Cursor c = context().getContentResolver().query(SkyToDo.Tasks.CONTENT_URI, null, where, null, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    private void setColumn(String taskId, String column, Object value) {
        ContentValues v = new ContentValues();
        // Every value is put as its string form, so a long reminder time becomes its decimal text;
        // the id is bound as a parameter, not pasted into the clause.
        v.put(column, String.valueOf(value));
        context().getContentResolver().update(SkyToDo.Tasks.CONTENT_URI, v, "id=?", new String[] {taskId});
    }

    private void done() {
        // Saving goes through the done view, the same control a user taps.
        editor.findViewById(R.id.action_done).performClick();
        idle();
    }

    @Test
    public void aNewTaskFromTheMenuIsSavedWithEveryField() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_newtask);
        open(shadowOf(main).getNextStartedActivity());
        // The done action starts disabled while the title is empty and turns on once a title is
        // typed, as checked two steps below.
        assertFalse(editor.findViewById(R.id.action_done).isEnabled());
        // No deadline, so no reminder time to pick yet.
        assertFalse(editor.findViewById(R.id.no_reminder_button).isEnabled());

        ((EditText) editor.findViewById(R.id.title)).setText("Dentist");
        assertTrue(editor.findViewById(R.id.action_done).isEnabled());
        ((EditText) editor.findViewById(R.id.memo)).setText("bring the card");
        ((Spinner) editor.findViewById(R.id.task_lists_spinner)).setSelection(1);
        editor.findViewById(R.id.no_deadline_button).performClick();
        // The deadline button opens a date picker, taken here as the latest dialog.
        CalendarTypeDatePickerDialog picker = (CalendarTypeDatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate day = LocalDate.now().plusDays(10);
        // DatePicker months count from zero, so the month value is lowered by one.
        picker.getDatePicker().init(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the picker closes it, and the deadline it set is what lets a reminder be
        // chosen next.
        assertFalse(picker.isShowing());
        ((Spinner) editor.findViewById(R.id.reminder_date_spinner)).setSelection(2);
        ((Switch) editor.findViewById(R.id.importance_check_switch)).setChecked(true);
        idle();
        done();

        // A successful save finishes the editor.
        assertTrue(editor.isFinishing());
        // The new row is found by its title because its id is made by the provider.
        String where = "title='Dentist'";
        assertEquals("bring the card", column(where, "notes"));
        // Spinner position 1 is the second list, Work with id B, as the assertion expects.
        assertEquals("B", column(where, "listid"));
        assertEquals(String.valueOf(dueInDays(10)), column(where, "due"));
        // alarmminutes is read as epoch milliseconds; reminder choice 2 must fall on the day
        // before the deadline in the device's zone.
        long reminder = Long.parseLong(column(where, "alarmminutes"));
        assertEquals(day.minusDays(1), java.time.Instant.ofEpochMilli(reminder).atZone(java.time.ZoneId.systemDefault()).toLocalDate());
        assertEquals("0", column(where, "alarmstate"));
        // The importance switch is saved as priority 1.
        assertEquals("1", column(where, "priority"));
    }

    @Test
    public void quickAddsDetailButtonOpensTheEditorWithTheTypedTitle() {
        MainActivity main = main();
        TextView input = main.findViewById(R.id.autoinput);
        // The field gets a touch-down, as a user's tap would, before text is set and the detail
        // button is pressed.
        input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        input.setText("Pay rent");
        main.findViewById(R.id.detail_task_add_button).performClick();
        open(shadowOf(main).getNextStartedActivity());
        assertEquals("Pay rent", ((EditText) editor.findViewById(R.id.title)).getText().toString());
        done();
        // With no list picked in the editor, the task is saved into list A, Home.
        assertEquals("A", column("title='Pay rent'", "listid"));
    }

    @Test
    public void editingLoadsTheFieldsSavesChangesAndAsksBeforeDiscarding() {
        insertTask("A-1", "A", "Call mom", dueInDays(3));
        setColumn("A-1", "priority", 1);
        MainActivity main = main();
        // The Controller is asked to act on task A-1; the test expects it to start an activity
        // from the application context, so the started intent is read from the application's
        // shadow.
        com.almero.app.beta.todo.Controller.getInstance().sendEvent(this, 16L, main.getApplicationContext(), "A-1");
        Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
        open(intent);
        // Opened for an existing task, the action bar shows the edit label.
        assertEquals(context().getString(R.string.edit_task_label), editor.getActionBar().getTitle().toString());
        assertEquals("Call mom", ((EditText) editor.findViewById(R.id.title)).getText().toString());
        // The priority of 1 set above loads as the importance switch turned on.
        assertTrue(((Switch) editor.findViewById(R.id.importance_check_switch)).isChecked());
        // Unchanged: Back leaves without asking.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());

        // The same intent opens a fresh editor, which starts again from the stored row.
        open(intent);
        ((EditText) editor.findViewById(R.id.title)).setText("Call mom and dad");
        editor.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The negative button keeps the user in the editor instead of discarding, so the changed
        // title can still be saved.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(editor.isFinishing());
        done();
        assertEquals("Call mom and dad", column("id='A-1'", "title"));
        // The deadline, left untouched in the editor, must come back unchanged after the save.
        assertEquals(String.valueOf(dueInDays(3)), column("id='A-1'", "due"));
    }

    @Test
    public void savingAnEditedTaskKeepsItsCompletionAndSyncFields() {
        insertTask("A-1", "A", "Call mom", -1);
        setColumn("A-1", "status", "completed");
        setColumn("A-1", "completed", 1000);
        setColumn("A-1", "selflink", "https://example.com/lists/A/tasks/A-1");
        // A bare intent with the taskId extra is enough to open an existing task.
        open(new Intent().putExtra("taskId", "A-1"));
        ((EditText) editor.findViewById(R.id.memo)).setText("on Sunday");
        done();
        assertEquals("on Sunday", column("id='A-1'", "notes"));
        // Only the memo was edited, so status and selflink must come back from the save as they
        // were.
        assertEquals("completed", column("id='A-1'", "status"));
        assertEquals("https://example.com/lists/A/tasks/A-1", column("id='A-1'", "selflink"));
    }

    @Test
    public void westOfUtcTheDeadlineAndReminderKeepTheirDay() {
        // The zone is behind UTC, so midnight UTC on the due day is still the previous evening in
        // local time; a conversion in the local zone would show the day before.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        LocalDate day = LocalDate.of(2031, 12, 25);
        // The deadline is stored as midnight UTC of its day, while the reminder below is a local
        // wall-clock time, 9:00 on the day before.
        long due = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        long reminder = day.minusDays(1).atTime(9, 0).atZone(java.time.ZoneId.of("America/New_York")).toInstant().toEpochMilli();
        insertTask("A-1", "A", "Party", due);
        setColumn("A-1", "alarmminutes", reminder);
        setColumn("A-1", "alarmstate", 0);
        open(new Intent().putExtra("taskId", "A-1"));
        String label = ((Button) editor.findViewById(R.id.deadline_date_button)).getText().toString();
        // The label only has to contain the due day of month, leaving the format to the locale;
        // the label itself is the failure message.
        assertTrue(label, label.contains("25"));
        // Position 2 is the day-before reminder choice, the same one the new-task test saved.
        assertEquals(2, ((Spinner) editor.findViewById(R.id.reminder_date_spinner)).getSelectedItemPosition());
        ((EditText) editor.findViewById(R.id.memo)).setText("bring cake");
        done();
        // After an unrelated memo change, both instants must be written back exactly, with no
        // shift by the zone offset.
        assertEquals(String.valueOf(due), column("id='A-1'", "due"));
        assertEquals(String.valueOf(reminder), column("id='A-1'", "alarmminutes"));
    }

    @Test
    public void backOnATaskWithoutAListAsksInsteadOfFailing() {
        // The task is inserted with a null list id.
        insertTask("X-1", null, "Orphan", -1);
        open(new Intent().putExtra("taskId", "X-1"));
        editor.onBackPressed();
        // The list shown is the first one, a change from none.
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
    }
}

/*
 * Robolectric tests for opening an iCalendar file. Each test writes text to a temporary file and
 * opens it with a VIEW intent of type text/calendar, after checking that the manifest resolves
 * that intent to VToDoInfoActivity. The rows are read from that screen's ListView; saved to-dos
 * are checked by querying the provider by title. The tests cover how to-dos are listed, saving one
 * from its preview, selecting several and saving them at once, files that are refused, and a round
 * trip through ICalendarBuilder.
 */
package com.almero.app.beta.todo.icalendar;

import static com.almero.app.beta.todo.TestSupport.context;
import static com.almero.app.beta.todo.TestSupport.idle;
import static com.almero.app.beta.todo.TestSupport.insertList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TaskModel;
import com.almero.app.beta.todo.TestSupport;
import com.almero.provider.beta.todo.SkyToDo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IcsImportTest {

    /**
     * Two VTODOs and one VEVENT with CRLF line ends. The first summary has an escaped comma, its
     * description an escaped newline, a date-only DUE and a nested VALARM. The second summary is
     * folded: the CRLF and one leading space are dropped when unfolding, so "  next year" joins as
     * " next year". Its DUE is a UTC date-time. The VEVENT must not become a row.
     */
    private static final String CALENDAR = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"
            + "BEGIN:VTODO\r\nSUMMARY:Buy milk\\, eggs\r\nDESCRIPTION:from the shop\\non the corner\r\n"
            + "DUE;VALUE=DATE:20301225\r\nPRIORITY:1\r\n"
            + "BEGIN:VALARM\r\nTRIGGER:-PT15M\r\nDESCRIPTION:Reminder\r\nEND:VALARM\r\nEND:VTODO\r\n"
            + "BEGIN:VTODO\r\nSUMMARY:Renew the passport before the summer holidays start in the\r\n  next year\r\n"
            + "DUE:20310101T100000Z\r\nPRIORITY:0\r\nEND:VTODO\r\n"
            + "BEGIN:VEVENT\r\nSUMMARY:Not a to-do\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VToDoInfoActivity screen;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        insertList("A", "Home", true);
    }

    /**
     * Writes the text as UTF-8 and returns a file Uri for it.
     */
    private Uri file(String content) throws Exception {
        File file = folder.newFile("todo.ics");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    private void open(Uri uri) {
        // The resolveActivity check proves the intent filter matches this Uri and type before the
        // activity is built directly.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/calendar");
        assertEquals(VToDoInfoActivity.class.getName(),
                context().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        screen = Robolectric.buildActivity(VToDoInfoActivity.class, view).setup().get();
        idle();
    }

    private ListView list() {
        return screen.findViewById(R.id.task_list);
    }

    /**
     * Reads child views, so only laid-out rows are counted; the files used here have at most two
     * to-dos.
     */
    private List<String> rows() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * Returns an open cursor on the first task with that title, and the caller must close it; the
     * title is the assertion message, so a failure names the missing task.
     */
    private static Cursor task(String title) {
        Cursor c = context().getContentResolver().query(SkyToDo.Tasks.CONTENT_URI, null, "title=?", new String[] {title}, null);
        assertTrue(title, c.moveToFirst());
        return c;
    }

    /**
     * Midnight UTC of that date in epoch milliseconds, whatever the default time zone is;
     * utc(2030, 12, 25) is the start of 25 December 2030 in UTC.
     */
    private static long utc(int year, int month, int day) {
        return LocalDate.of(year, month, day).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    @Test
    public void theListShowsEachToDoOfTheFile() throws Exception {
        open(file(CALENDAR));
        // Escapes are removed and the folded line is joined without the CRLF or the leading space.
        assertEquals(List.of("Buy milk, eggs",
                "Renew the passport before the summer holidays start in the next year"), rows());
        ViewGroup row = (ViewGroup) list().getChildAt(0);
        assertEquals("from the shop\non the corner", ((TextView) row.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void aPreviewedToDoIsSavedToTheDefaultList() throws Exception {
        open(file(CALENDAR));
        // Tapping a row starts the detail activity, which is built from the intent that tap
        // started.
        list().performItemClick(list().getChildAt(0), 0, 0);
        ActivityController<VToDoDetailInfoActivity> previewing = Robolectric.buildActivity(VToDoDetailInfoActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        VToDoDetailInfoActivity preview = previewing.get();
        idle();
        ArrayList<View> important = new ArrayList<View>();
        preview.getWindow().getDecorView().findViewsWithText(important, "Important", View.FIND_VIEWS_WITH_TEXT);
        // PRIORITY:1 shows the Important label exactly once.
        assertEquals(1, important.size());
        shadowOf(preview).clickMenuItem(R.id.info_action_save);
        // The screen turned while the save runs: its saving dialog goes with it, and the to-do is saved.
        previewing.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        idle();
        try (Cursor c = task("Buy milk, eggs")) {
            // The only list, A, is the default, and the to-do lands there.
            assertEquals("A", c.getString(c.getColumnIndex("listid")));
            assertEquals("from the shop\non the corner", c.getString(c.getColumnIndex("notes")));
            // A date-only DUE of 20301225 is stored as midnight UTC of that day.
            assertEquals(utc(2030, 12, 25), c.getLong(c.getColumnIndex("due")));
            assertEquals(1, c.getInt(c.getColumnIndex("priority")));
        }
    }

    @Test
    public void severalToDosAreSelectedAndSavedAtOnce() throws Exception {
        open(file(CALENDAR));
        // On the list screen the save item starts a selection mode with a dropdown count button.
        shadowOf(screen).clickMenuItem(R.id.info_action_save);
        Button count = screen.getWindow().getDecorView().findViewById(R.id.save_mode_dropdown_button);
        count.performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_select_all, 0);
        // Select all gives 2: the VEVENT never became a row.
        assertEquals("2 selected", count.getText().toString());
        count.performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_deselect_all, 0);
        assertEquals("0 selected", count.getText().toString());
        count.performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_select_all, 0);
        idle();
        ArrayList<View> save = new ArrayList<View>();
        screen.getWindow().getDecorView().findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();
        idle();
        try (Cursor c = task("Renew the passport before the summer holidays start in the next year")) {
            // 20310101T100000Z is midnight UTC of that day plus 10 hours, 36,000,000 ms.
            assertEquals(utc(2031, 1, 1) + 10 * 3600 * 1000L, c.getLong(c.getColumnIndex("due")));
        }
        // The other selected to-do must exist too; its cursor is closed right away.
        task("Buy milk, eggs").close();
    }

    @Test
    public void aFileWithoutToDosOrMalformedSaysItIsNotSupportedButABadDueIsOnlySkipped() throws Exception {
        String notSupported = context().getString(R.string.no_support_ics_file_data_dialog_message);
        // A calendar with no VTODO closes the screen with a toast; these files use bare LF line
        // ends.
        open(file("BEGIN:VCALENDAR\nBEGIN:VEVENT\nSUMMARY:Party\nEND:VEVENT\nEND:VCALENDAR"));
        assertTrue(screen.isFinishing());
        assertEquals(notSupported, ShadowToast.getTextOfLatestToast());

        folder.delete();
        folder.create();
        // An END:VEVENT with no matching BEGIN counts as malformed and is refused the same way.
        open(file("BEGIN:VCALENDAR\nBEGIN:VTODO\nSUMMARY:Bad\nEND:VTODO\nEND:VEVENT\nEND:VCALENDAR"));
        assertTrue(screen.isFinishing());
        assertEquals(notSupported, ShadowToast.getTextOfLatestToast());

        folder.delete();
        folder.create();
        // An unreadable DUE only drops the due date; the to-do is still listed and the screen
        // stays open.
        open(file("BEGIN:VCALENDAR\nBEGIN:VTODO\nSUMMARY:Someday\nDUE:next week\nEND:VTODO\nEND:VCALENDAR"));
        assertFalse(screen.isFinishing());
        assertEquals(List.of("Someday"), rows());
    }

    @Test
    public void aSharedTaskImportsBackToTheSameFields() throws Exception {
        // The title and notes hold a semicolon, a comma and a newline, which iCalendar text must
        // escape, so the round trip checks escaping and unescaping.
        TaskModel task = new TaskModel("Pay rent; on time");
        task.setNotes("flat 4, door B\nsecond floor");
        task.setDue(utc(2030, 3, 1));
        task.setPriority(1);
        // The builder's output for one task becomes the file's content.
        open(file(new ICalendarBuilder().buildTask(task)));
        list().performItemClick(list().getChildAt(0), 0, 0);
        VToDoDetailInfoActivity preview = Robolectric.buildActivity(VToDoDetailInfoActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(preview).clickMenuItem(R.id.info_action_save);
        idle();
        // Notes, due and priority read back equal to what was set on the model.
        try (Cursor c = task("Pay rent; on time")) {
            assertEquals("flat 4, door B\nsecond floor", c.getString(c.getColumnIndex("notes")));
            assertEquals(utc(2030, 3, 1), c.getLong(c.getColumnIndex("due")));
            assertEquals(1, c.getInt(c.getColumnIndex("priority")));
        }
    }
}

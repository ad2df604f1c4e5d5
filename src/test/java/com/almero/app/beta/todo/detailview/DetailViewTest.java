/*
 * Tests the task detail screen. setUp inserts list "A" and task A-1, due in two days, with a memo,
 * priority 1 and a reminder at 09:00 UTC tomorrow, then starts MainActivity. openFromRow taps the
 * task's row and builds DetailViewActivity from the intent that the tap records. texts() collects
 * the visible texts of the detail's scroll view in layout order, so tests check them by position.
 * Other tests cover the widget's launch action, completing, deleting, editing and sharing as text
 * and as an .ics file. The column helpers read task A-1 back from the provider.
 */
package com.almero.app.beta.todo.detailview;

import static com.almero.app.beta.todo.TestSupport.context;
import static com.almero.app.beta.todo.TestSupport.dueInDays;
import static com.almero.app.beta.todo.TestSupport.idle;
import static com.almero.app.beta.todo.TestSupport.insertList;
import static com.almero.app.beta.todo.TestSupport.insertTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TestSupport;
import com.almero.app.beta.todo.main.MainActivity;
import com.almero.app.beta.todo.main.MainFragment;
import com.almero.app.beta.todo.task.EditTaskActivity;
import com.almero.provider.beta.todo.SkyToDo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailViewTest {

    private MainActivity main;
    private DetailViewActivity detail;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        insertList("A", "Home", true);
        insertTask("A-1", "A", "Dentist", dueInDays(2));
        ContentValues v = new ContentValues();
        v.put("notes", "bring the card");
        v.put("priority", 1);
        // Midnight UTC tomorrow plus nine hours; dueInDays follows the app's deadline storage.
        v.put("alarmminutes", dueInDays(1) + 9 * 3600 * 1000L);
        context().getContentResolver().update(SkyToDo.Tasks.CONTENT_URI, v, "id='A-1'", null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** Taps the task's row on the main screen and opens the detail view that starts. */
    private void openFromRow() {
        MainFragment fragment = (MainFragment) main.getFragmentManager().findFragmentById(R.id.main_pane);
        ListView list = fragment.getMainListView();
        // Clicks position 1, where the test expects A-1's row; child 1 is that row because the
        // list is not scrolled.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailViewActivity.class.getName(), intent.getComponent().getClassName());
        detail = Robolectric.buildActivity(DetailViewActivity.class, intent).setup().get();
        idle();
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<String>();
        collect(detail.findViewById(R.id.scroll_view), texts);
        return texts;
    }

    /**
     * Depth-first in child order. Visibility is checked only on TextViews, and TextView subclasses
     * count, so a visible TextView inside a hidden layout is still collected.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void tappingARowShowsTheTasksDetails() {
        openFromRow();
        List<String> texts = texts();
        assertEquals("Dentist", texts.get(1));
        assertEquals("D-2", texts.get(2));
        // The list is expected to show as "My tasks", not as list "A"'s title. Positions 8 and 10,
        // after the Deadline and Reminder labels, are not compared.
        assertEquals(List.of("List", "My tasks", "Memo", "bring the card", "Deadline"), texts.subList(3, 8));
        assertEquals("Reminder", texts.get(9));
        assertEquals(List.of("Importance", "Important"), texts.subList(11, 13));
    }

    @Test
    public void theWidgetsLaunchActionOpensTheDetailView() {
        Intent widgetTap = new Intent(MainActivity.DETAIL_ACTIVITY_LAUNCH_ACTION).putExtra("detailview_taskid", "A-1");
        // A launch with this action and a task id is expected to forward to DetailViewActivity
        // with the same detailview_taskid extra.
        MainActivity launched = Robolectric.buildActivity(MainActivity.class, widgetTap).setup().get();
        Intent intent = shadowOf(launched).getNextStartedActivity();
        assertEquals(DetailViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("A-1", intent.getStringExtra("detailview_taskid"));

        // The detail view is singleTop: one started without a task shows the task a later launch brings.
        detail = Robolectric.buildActivity(DetailViewActivity.class, new Intent()).setup().newIntent(intent).get();
        // Lets the task that the new intent brings finish loading before its title is read.
        idle();
        assertEquals("Dentist", texts().get(1));
    }

    @Test
    public void theCheckboxTicksItDoneAndDeleteRemovesItAfterConfirming() {
        openFromRow();
        ((CheckBox) detail.findViewById(R.id.detailview_checkbtn)).performClick();
        idle();
        // Ticking the checkbox stores status "completed" in the provider.
        assertEquals("completed", status());

        shadowOf(detail).clickMenuItem(R.id.action_detailview_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(detail.isFinishing());
        // Deletion sets the deleted flag to 1 and keeps the row, so column can still read it.
        assertEquals("1", column("deleted"));
        // With A-1 deleted the main list is empty, and its empty view shows.
        assertTrue(main.findViewById(R.id.empty_view).isShown());
    }

    @Test
    public void editFromTheDetailViewOpensTheEditorAndCloses() {
        openFromRow();
        shadowOf(detail).clickMenuItem(R.id.action_deteailview_edit);
        // The editor start is recorded on the application, with the task id in the taskId extra.
        Intent edit = shadowOf(detail.getApplication()).getNextStartedActivity();
        assertEquals(EditTaskActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("A-1", edit.getStringExtra("taskId"));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aTaskIsSharedAsTextAndAsAnIcsFile() throws Exception {
        openFromRow();
        // Item 1 of the share dialog is plain text and item 0 is the calendar file.
        Intent text = share(1);
        assertEquals("text/plain", text.getType());
        String body = text.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Task: Dentist\nMemo: bring the card\nDeadline: "));

        Intent ics = share(0);
        assertEquals("text/calendar", ics.getType());
        Uri file = ics.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reads the file through the path of the shared URI as UTF-8.
        String content = new String(Files.readAllBytes(Paths.get(file.getPath())), "UTF-8");
        // UID and DTSTAMP (UTC) are required in every VTODO.
        assertTrue(content, content.matches("(?s).*BEGIN:VTODO\r\nUID:A-1\r\nDTSTAMP:\\d{8}T\\d{6}Z\r\n"
                + "SUMMARY:Dentist\r\nDESCRIPTION:bring the card\r\n.*"));
        // Priority 1 comes from the update in setUp.
        assertTrue(content, content.contains("PRIORITY:1\r\n"));
    }

    /**
     * Picks a share format by position in the share dialog; the started activity is a chooser, and
     * the actual share intent is its EXTRA_INTENT.
     */
    private Intent share(int item) {
        shadowOf(detail).clickMenuItem(R.id.action_share);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(item), item, item);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String status() {
        return column("status");
    }

    private static String column(String column) {
        // Always reads task A-1; the row must exist, since moveToFirst's result is not checked.
        try (Cursor c = context().getContentResolver().query(SkyToDo.Tasks.CONTENT_URI, null, "id='A-1'", null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndex(column));
        }
    }
}

/*
 * Robolectric tests of MainActivity's options menu and input controls: grouping by view type and
 * keeping it, deleting in selection mode by taps, select all and a swipe, deleting completed
 * tasks, dragging in change-order mode, sharing, voice input and back. setUp seeds only the
 * default list Home; each test inserts its tasks and then calls launch(). The helpers write
 * provider columns, count undeleted tasks, find views by text and build touch gestures from
 * MotionEvents. Two tests run in a time zone whose date differs from UTC's.
 */
package com.almero.app.beta.todo.main;

import static com.almero.app.beta.todo.TestSupport.context;
import static com.almero.app.beta.todo.TestSupport.dueInDays;
import static com.almero.app.beta.todo.TestSupport.idle;
import static com.almero.app.beta.todo.TestSupport.insertList;
import static com.almero.app.beta.todo.TestSupport.insertTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TestSupport;
import com.almero.app.beta.todo.settings.PreferenceUtils;
import com.almero.provider.beta.todo.SkyToDo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Kept so a test can destroy the activity and launch a new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainFragment fragment;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        insertList("A", "Home", true);
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // The fragment in the main pane owns the list that the helpers read.
        fragment = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.main_pane);
    }

    private MainListView list() {
        return fragment.getMainListView();
    }

    /**
     * Walks the adapter, headers included; an item flagged isNull shows as "-", the placeholder
     * row of an empty section in change-order mode.
     */
    private List<String> rows() {
        MainListAdapter adapter = list().getMainListAdater();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            MainListAdapter.ItemInfo item = (MainListAdapter.ItemInfo) adapter.getItem(i);
            titles.add(item.isNull ? "-" : item.title);
        }
        return titles;
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private static void setColumn(String taskId, String column, Object value) {
        ContentValues v = new ContentValues();
        // The value is stored as its string form, so a priority of 1 is written as "1".
        v.put(column, String.valueOf(value));
        context().getContentResolver().update(SkyToDo.Tasks.CONTENT_URI, v, "id=?", new String[] {taskId});
    }

    private static int undeleted() {
        // Counts tasks whose deleted column is 0, whichever list they are in.
        try (Cursor c = context().getContentResolver().query(SkyToDo.Tasks.CONTENT_URI, null, "deleted=0", null, null)) {
            return c.getCount();
        }
    }

    private View decorViewWithText(String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Returns the first view with that text; it throws if none is found.
        return found.get(0);
    }

    /** Runs in a zone whose date is not UTC's now, so that "today" is the local one. */
    private static void awayFromUtcsDate(Runnable test) {
        TimeZone utc = TimeZone.getDefault();
        // The Etc zone names use inverted signs: Etc/GMT+12 is UTC-12 and Etc/GMT-14 is UTC+14. At
        // 09:00 UTC the zone becomes UTC-12, where it is 21:00 the previous day; at 15:00 UTC it
        // becomes UTC+14, where it is 05:00 the next day.
        boolean morning = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour() < 12;
        TimeZone.setDefault(TimeZone.getTimeZone(morning ? "Etc/GMT+12" : "Etc/GMT-14"));
        try {
            test.run();
        } finally {
            // The original zone is restored even when the test fails, so later tests keep it.
            TimeZone.setDefault(utc);
        }
    }

    @Test
    public void theViewTypeGroupsByImportanceAndIsKept() {
        awayFromUtcsDate(this::viewType);
    }

    private void viewType() {
        insertTask("A-1", "A", "normal", -1);
        insertTask("A-4", "A", "yesterday", dueInDays(-1));
        insertTask("A-5", "A", "today", dueInDays(0));
        insertTask("A-2", "A", "important", -1);
        setColumn("A-2", "priority", 1);
        insertTask("A-3", "A", "finished", -1);
        setColumn("A-3", "status", "completed");
        launch();
        menu(R.id.action_viewtype);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the view-type dialog is the grouping by importance.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
        idle();
        // The prioritised task heads the list, the completed one goes under Completed, and the
        // other three stay under To do in the order today, no due date, yesterday.
        List<String> byImportance = List.of("Important", "important", "To do", "today", "normal", "yesterday", "Completed", "finished");
        assertEquals(byImportance, rows());

        // The activity is destroyed and launched again; the same order afterwards shows the choice
        // was kept.
        controller.pause().stop().destroy();
        launch();
        assertEquals(byImportance, rows());
    }

    @Test
    public void theSelectionModeDeletesTheTickedTasks() {
        insertTask("A-1", "A", "one", dueInDays(0));
        insertTask("A-2", "A", "two", dueInDays(1));
        insertTask("A-3", "A", "three", dueInDays(4));
        launch();
        // Delete mode starts with nothing ticked.
        menu(R.id.action_deletetask);
        Button count = (Button) activity.getWindow().getDecorView().findViewById(R.id.selection_menu);
        assertEquals("0 selected", count.getText().toString());
        decorViewWithText("Delete tasks").performClick();
        idle();
        // Deleting with nothing ticked only shows a toast.
        assertEquals("Nothing selected", ShadowToast.getTextOfLatestToast());

        // Row 0 is the Today header, so row 1 is the first task.
        list().performItemClick(list().getChildAt(1), 1, 1);
        assertEquals("1 selected", count.getText().toString());
        count.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        // Select all gives 3: section headers are never counted.
        assertEquals("3 selected", count.getText().toString());
        count.performClick();
        popup.getMenu().performIdentifierAction(R.id.action_deselect_all, 0);
        assertEquals("0 selected", count.getText().toString());

        // Swiping down the right edge from the first task to the third ticks the three rows.
        swipe(list(), list().getWidth() - 5, 1, 5);
        // Rows 2 and 4 are the Tomorrow and Upcoming headers, so the swipe across rows 1 to 5
        // ticks only the three tasks.
        assertEquals("3 selected", count.getText().toString());
        // Tapping row 3 unticks two, so deleting leaves exactly one undeleted task.
        list().performItemClick(list().getChildAt(3), 3, 3);
        decorViewWithText("Delete tasks").performClick();
        idle();
        assertEquals(1, undeleted());
        // Deleting ends delete mode and brings the quick input back.
        assertFalse(list().getMainListAdater().getDeleteMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quick_task_input_layout).getVisibility());
    }

    /** A touch at x from the middle of row `from`, moved to the middle of row `to`, then lifted. */
    private static void swipe(ListView list, int x, int from, int to) {
        // All events share one down time, so they form one gesture; each move is 10 ms later per
        // row, and the lift comes at t + 100.
        long t = SystemClock.uptimeMillis();
        float y0 = middle(list, from);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int row = from + 1; row <= to; row++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * row, MotionEvent.ACTION_MOVE, x, middle(list, row), 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, middle(list, to), 0));
        idle();
    }

    private static float middle(ListView list, int position) {
        // Converts an adapter position to a child index, since child views start at the first
        // visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Returns the row's vertical centre in list coordinates.
        return (row.getTop() + row.getBottom()) / 2f;
    }

    @Test
    public void deleteCompletedAsksThenRemovesEveryCompletedTask() {
        insertTask("A-1", "A", "open", -1);
        launch();
        menu(R.id.action_deletecompleted);
        // With no completed tasks the item shows a toast instead of asking.
        assertEquals("Nothing selected", ShadowToast.getTextOfLatestToast());

        insertTask("A-2", "A", "done 1", -1);
        insertTask("A-3", "A", "done 2", -1);
        setColumn("A-2", "status", "completed");
        setColumn("A-3", "status", "completed");
        idle();
        menu(R.id.action_deletecompleted);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, undeleted());
        // In normal view the emptied Completed section leaves no header, and the open task without
        // a due date sits under Today.
        assertEquals(List.of("Today", "open"), rows());
    }

    @Test
    public void changeOrderMovesADraggedTaskToTheDropSection() {
        awayFromUtcsDate(this::changeOrder);
    }

    private void changeOrder() {
        insertTask("A-1", "A", "someday", -1);
        launch();
        menu(R.id.action_changeorder);
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) help.findViewById(R.id.checkbox_change_order_dialog)).setChecked(true);
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // In change-order mode every section is shown, each empty one with a "-" placeholder row;
        // a task with no due date sits under Today.
        assertEquals(List.of("Today", "someday", "Tomorrow", "-", "Upcoming", "-", "Overdue", "-", "Completed", "-"), rows());

        // Dropping on row 3, the Tomorrow placeholder, writes a due date one day ahead.
        drag(list(), 1, 3);
        assertEquals(String.valueOf(dueInDays(1)), column("A-1", "due"));
        // The task's index is looked up again because it moved; row 9 is the Completed
        // placeholder, and dropping there marks the task completed.
        drag(list(), rows().indexOf("someday"), 9);
        assertEquals("completed", column("A-1", "status"));

        // Back leaves change-order mode, and the list reverts to normal view with only the
        // Completed section.
        activity.onBackPressed();
        idle();
        assertEquals(List.of("Completed", "someday"), rows());
        menu(R.id.action_changeorder);
        // The latest dialog is still the first help dialog, so no new one was shown.
        assertTrue(ShadowDialog.getLatestDialog() == help);
    }

    private static String column(String taskId, String column) {
        try (Cursor c = context().getContentResolver().query(SkyToDo.Tasks.CONTENT_URI, null, "id=?", new String[] {taskId}, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndex(column));
        }
    }

    /** Drags a row by its handle, at the left edge, and drops it on row `to`. */
    private static void drag(ListView list, int from, int to) {
        long t = SystemClock.uptimeMillis();
        // The handle is grabbed at x = 5, 2 px below the row's top.
        View row = list.getChildAt(from - list.getFirstVisiblePosition());
        float grab = row.getTop() + 2;
        View target = list.getChildAt(to - list.getFirstVisiblePosition());
        // The drop row is read 20 px above the dragged image's top.
        float drop = target.getTop() + 2 + 20 + 1;
        // The image's top sits 2 px above the pointer, so the read point is the drop y minus 22,
        // which is the target's top + 1 and lies inside the target row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, grab, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 5, drop, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, drop, 0));
        idle();
    }

    @Test
    public void shareSendsTheListsTasksAsText() {
        insertTask("A-1", "A", "Buy milk", -1);
        insertTask("A-2", "A", "Pay rent", -1);
        launch();
        menu(R.id.action_share);
        // Share starts a chooser whose EXTRA_INTENT holds the SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Buy milk") && text.contains("Pay rent"));
        assertEquals("Share tasks", chooser.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void voiceInputFillsTheQuickAddLine() {
        launch();
        activity.findViewById(R.id.voiceinput).performClick();
        // The recogniser is started for a result; receiveResult then delivers a list of two
        // matches.
        Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<String>(List.of("water the plants", "walk the dog")));
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, result);
        idle();
        // Only the first match fills the quick-add line, and quick input is on afterwards.
        assertEquals("water the plants", ((TextView) activity.findViewById(R.id.autoinput)).getText().toString());
        assertTrue(fragment.getIsInQuickTaskInput());
    }

    @Test
    public void backLeavesQuickInputBeforeTheApp() {
        insertTask("A-1", "A", "Buy milk", -1);
        launch();
        View input = activity.findViewById(R.id.autoinput);
        long t = SystemClock.uptimeMillis();
        // A touch on the input enters quick input, which hides the task list.
        input.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.GONE, list().getVisibility());

        // The first back only leaves quick input; the second finishes the activity.
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, list().getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Robolectric tests of the main task list: the default list made at first start, quick add, the
 * list spinner, date sections, the row checkbox, and the long-press menu that moves or deletes a
 * task. Unlike the menu tests, setUp seeds no list, so the first-start test sees an empty provider
 * and every other test inserts its own lists. rows() reads titles from the adapter, headers
 * included, and column() reads one provider column of a task found by id.
 */
package com.almero.app.beta.todo.main;

import static com.almero.app.beta.todo.TestSupport.context;
import static com.almero.app.beta.todo.TestSupport.dueInDays;
import static com.almero.app.beta.todo.TestSupport.idle;
import static com.almero.app.beta.todo.TestSupport.insertList;
import static com.almero.app.beta.todo.TestSupport.insertTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;

import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TestSupport;
import com.almero.provider.beta.todo.SkyToDo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainActivity activity;
    private MainFragment fragment;

    @Before
    public void setUp() {
        // No list is inserted here; the first-start test depends on starting without any.
        TestSupport.setUpApp();
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        fragment = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.main_pane);
    }

    private MainListAdapter adapter() {
        return fragment.getMainListView().getMainListAdater();
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter().getCount(); i++) {
            MainListAdapter.ItemInfo item = (MainListAdapter.ItemInfo) adapter().getItem(i);
            titles.add(item.isNull ? "-" : item.title);
        }
        return titles;
    }

    private String column(String taskId, String column) {
        try (Cursor c = context().getContentResolver().query(SkyToDo.Tasks.CONTENT_URI, null, "id=?", new String[] {taskId}, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndex(column));
        }
    }

    @Test
    public void firstStartMakesTheDefaultLocalListAndShowsIt() {
        launch();
        // Launching with no lists creates exactly one list flagged defaultlist=1.
        try (Cursor c = context().getContentResolver().query(SkyToDo.Lists.CONTENT_URI, null, "defaultlist=1", null, null)) {
            assertEquals(1, c.getCount());
        }
        // Two spinner entries: the new list plus one extra entry, the same extra that appears with
        // two lists below.
        assertEquals(2, activity.getActionBar().getNavigationItemCount());
    }

    @Test
    public void quickAddShowsTheTaskAndRefusesABlankTitle() {
        launch();
        AutoCompleteTextView input = activity.findViewById(R.id.autoinput);
        // A title of spaces only is refused with a toast, and no task is added.
        input.setText("   ");
        activity.findViewById(R.id.input_confirm).performClick();
        idle();
        assertEquals(context().getString(R.string.toast_input_task), ShadowToast.getTextOfLatestToast());

        input.setText("Buy milk");
        activity.findViewById(R.id.input_confirm).performClick();
        idle();
        assertEquals(context().getString(R.string.saved_task_message), ShadowToast.getTextOfLatestToast());
        // A task added without a due date is listed under Today.
        assertEquals(List.of(context().getString(R.string.today), "Buy milk"), rows());
    }

    @Test
    public void theSpinnerSwitchesListsAndAllShowsEvery() {
        insertList("A", "Home", true);
        insertList("B", "Work", false);
        insertTask("A-1", "A", "Water plants", -1);
        insertTask("B-1", "B", "Write report", dueInDays(0));
        launch();
        // Three entries: the all-lists entry at index 0 plus Home and Work.
        assertEquals(3, activity.getActionBar().getNavigationItemCount());
        // Both tasks show under Today: Write report, due today, ahead of Water plants, which has
        // no due date.
        assertEquals(List.of("Today", "Write report", "Water plants"), rows());

        // Index 2 is Work, so only its task remains; index 0 brings back every list's tasks.
        activity.getActionBar().setSelectedNavigationItem(2);
        idle();
        assertEquals(List.of("Today", "Write report"), rows());

        activity.getActionBar().setSelectedNavigationItem(0);
        idle();
        assertEquals(List.of("Today", "Write report", "Water plants"), rows());
    }

    @Test
    public void tasksAreGroupedInDateSectionsWithOverdueOldestFirst() {
        insertList("A", "Home", true);
        insertTask("A-1", "A", "due today", dueInDays(0));
        insertTask("A-2", "A", "due tomorrow", dueInDays(1));
        insertTask("A-3", "A", "due later", dueInDays(4));
        insertTask("A-4", "A", "overdue 2 days", dueInDays(-2));
        insertTask("A-5", "A", "overdue 5 days", dueInDays(-5));
        insertTask("A-6", "A", "finished", dueInDays(0));
        ContentValues done = new ContentValues();
        done.put("status", "completed");
        context().getContentResolver().update(SkyToDo.Tasks.CONTENT_URI, done, "id='A-6'", null);
        launch();
        // Overdue tasks run oldest first, -5 days before -2, and a completed task goes under
        // Completed even though it is due today.
        assertEquals(List.of("Today", "due today", "Tomorrow", "due tomorrow", "Upcoming", "due later",
                "Overdue", "overdue 5 days", "overdue 2 days", "Completed", "finished"), rows());
    }

    @Test
    public void theRowCheckboxTicksATaskDoneAndBack() {
        insertList("A", "Home", true);
        insertTask("A-1", "A", "Call mom", -1);
        launch();
        ListView list = fragment.getMainListView();
        // Row 1 is the task under the Today header.
        rowCheckbox(list, 1).performClick();
        idle();
        assertEquals("completed", column("A-1", "status"));
        assertEquals(List.of("Completed", "Call mom"), rows());

        rowCheckbox(list, 1).performClick();
        idle();
        // Unticking sets the status back to needsAction, and the task returns to Today.
        assertEquals("needsAction", column("A-1", "status"));
        assertEquals(List.of("Today", "Call mom"), rows());
    }

    private static CheckBox rowCheckbox(ListView list, int position) {
        ViewGroup row = (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
        // Takes the checkbox as the row's second child, so this helper depends on the row layout.
        return (CheckBox) row.getChildAt(1);
    }

    /** Long-presses the task's row and picks an item of its context menu by title. */
    private void contextMenu(String task, String item) {
        // Finds the position from the adapter rows, then converts it to a child index before the
        // long press.
        int position = rows().indexOf(task);
        ListView list = fragment.getMainListView();
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        idle();
        TestSupport.clickItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), item);
    }

    @Test
    public void theLongPressMenuMovesATaskAndDeletesItAfterConfirming() {
        insertList("A", "Home", true);
        insertList("B", "Work", false);
        insertTask("A-1", "A", "Call mom", -1);
        launch();
        contextMenu("Call mom", "Move to another list");
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the chooser is Work, with Home at 0; OK writes listid B and shows a toast
        // naming the list.
        chooser.getListView().performItemClick(chooser.getListView().getChildAt(1), 1, 1);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("B", column("A-1", "listid"));
        assertEquals(context().getString(R.string.moved_to_other_task_list_message, "Work"), ShadowToast.getTextOfLatestToast());

        contextMenu("Call mom", "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deletion flags the task, and with nothing left the empty view shows.
        assertEquals("1", column("A-1", "deleted"));
        assertTrue(fragment.getView().findViewById(R.id.empty_view).isShown());
    }

    @Test
    public void movingATaskWhoseListIsGoneKeepsItWhenNothingIsChosen() {
        insertList("A", "Home", true);
        insertList("B", "Work", false);
        insertTask("A-1", "A", "Call mom", -1);
        // No list X exists, so this task's list is in no chooser entry.
        insertTask("X-1", "X", "Orphan", -1);
        launch();
        contextMenu("Call mom", "Move to another list");
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(chooser.getListView().getChildAt(1), 1, 1);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The orphan's list is in no entry: OK without a choice must not write the last choice.
        contextMenu("Orphan", "Move to another list");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The orphan keeps X, not the B chosen for the previous task.
        assertEquals("X", column("X-1", "listid"));
    }
}

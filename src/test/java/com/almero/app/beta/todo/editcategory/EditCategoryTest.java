/*
 * Robolectric tests for the list-editing screen, reached from the main screen's menu. setUp seeds
 * three lists and one task in Work, starts MainActivity, clicks its menu item, and builds
 * EditCategoryActivity from the intent that click started. Each test therefore begins on the list
 * screen with the main activity still alive behind it. The helpers read row titles from the
 * screen's adapter, read one provider column of a list found by title, and fetch the newest
 * dialog. The tests cover adding, renaming, deleting in selection mode and a sync that ends by
 * reloading the rows.
 */
package com.almero.app.beta.todo.editcategory;

import static com.almero.app.beta.todo.TestSupport.context;
import static com.almero.app.beta.todo.TestSupport.idle;
import static com.almero.app.beta.todo.TestSupport.insertList;
import static com.almero.app.beta.todo.TestSupport.insertTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.SyncTaskService;
import com.almero.app.beta.todo.TestSupport;
import com.almero.app.beta.todo.main.MainActivity;
import com.almero.app.beta.todo.task.EditTaskActivity;
import com.almero.provider.beta.todo.SkyToDo;
import com.google.api.services.tasks.Tasks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditCategoryTest {

    /**
     * Kept so the add test can pause and resume the main activity and check whether the new list
     * reaches its navigation spinner.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> mainController;
    private MainActivity main;
    private EditCategoryActivity lists;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        // The third argument set to true makes Home the default list, as the rename toast asserted
        // later shows; the rename and delete tests rely on it sitting at row 0.
        insertList("A", "Home", true);
        insertList("B", "Work", false);
        insertList("C", "Trips", false);
        // A task in Work lets the delete test check that a list's tasks are flagged along with the
        // list.
        insertTask("B-1", "B", "Write report", -1);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        idle();
        shadowOf(main).clickMenuItem(R.id.action_editcategoty);
        // The activity is built from the intent the menu click actually started, so it receives
        // whatever that navigation puts in it.
        lists = Robolectric.buildActivity(EditCategoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
    }

    private EditCategoryListView listView() {
        return (EditCategoryListView) lists.findViewById(R.id.edit_category_main_list);
    }

    /**
     * Reads titles from the adapter rather than from child views, so every entry counts whether or
     * not it is laid out.
     */
    private List<String> rows() {
        List<String> titles = new ArrayList<String>();
        EditCategoryAdapter adapter = listView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) titles.add(adapter.getItem(i).title);
        return titles;
    }

    /**
     * Returns one column of the first list whose title matches, or null when none does; integer
     * columns such as deleted come back as strings like "1" or "0".
     */
    private static String list(String title, String column) {
        try (Cursor c = context().getContentResolver().query(SkyToDo.Lists.CONTENT_URI, null, "title=?", new String[] {title}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    /**
     * Returns the most recently shown dialog, so after an action that only shows a toast it is
     * still the earlier dialog; the rename test relies on this.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theScreenShowsEveryListOfTheAccount() {
        // Rows appear in the order the lists were inserted in setUp.
        assertEquals(List.of("Home", "Work", "Trips"), rows());
    }

    @Test
    public void anAddedListShowsHereInTheSpinnerAndInTheEditor() {
        shadowOf(lists).clickMenuItem(R.id.action_add);
        EditText name = dialog().findViewById(R.id.text_input);
        // A name of spaces only keeps OK disabled, so whitespace counts as empty.
        name.setText("   ");
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("Groceries");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("Home", "Work", "Trips", "Groceries"), rows());
        // A list added on this screen is stored with account type LOCAL.
        assertEquals("LOCAL", list("Groceries", "accounttype"));

        // After pause and resume the main spinner holds 5 entries: the four lists plus the one
        // extra entry that also appears when only the default list exists.
        mainController.pause().resume();
        idle();
        assertEquals(5, main.getActionBar().getNavigationItemCount());
        // An empty intent opens the task editor for a new task; its list spinner holds only the
        // four lists, with no extra entry.
        EditTaskActivity editor = Robolectric.buildActivity(EditTaskActivity.class, new Intent()).setup().get();
        idle();
        assertEquals(4, ((Spinner) editor.findViewById(R.id.task_lists_spinner)).getCount());
    }

    @Test
    public void tappingAListRenamesItButNotTheLocalDefaultList() {
        // Row 1 is Work; the dialog opens with the current title filled in.
        listView().performItemClick(listView().getChildAt(1), 1, 1);
        EditText name = dialog().findViewById(R.id.text_input);
        assertEquals("Work", name.getText().toString());
        name.setText("Office");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Renaming changes the title only: the row keeps id B.
        assertEquals("B", list("Office", "id"));
        assertEquals(List.of("Home", "Office", "Trips"), rows());

        // Keeping the rename dialog lets the identity check below prove that tapping the default
        // list opens no new dialog and only shows a toast.
        AlertDialog rename = dialog();
        listView().performItemClick(listView().getChildAt(0), 0, 0);
        assertEquals("Home (Default) cannot be renamed", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog() == rename);
    }

    @Test
    public void selectedListsAreDeletedWithTheirTasksAndTheDefaultCannotBeSelected() {
        // The delete item switches the list into selection mode, with a count button in the
        // window's decor view.
        shadowOf(lists).clickMenuItem(R.id.action_delete);
        Button count = (Button) lists.getWindow().getDecorView().findViewById(R.id.selection_menu);
        // Tapping the default row leaves the count at 0, so the default list cannot be ticked.
        listView().performItemClick(listView().getChildAt(0), 0, 0);
        assertEquals("0 selected", count.getText().toString());
        listView().performItemClick(listView().getChildAt(1), 1, 1);
        assertEquals("1 selected", count.getText().toString());
        count.performClick();
        // Select all gives 2, not 3, because the default list stays out of the selection.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("2 selected", count.getText().toString());

        idle();
        ArrayList<View> confirm = new ArrayList<View>();
        // The confirm control is found by its text, then the dialog it opens is accepted.
        lists.getWindow().getDecorView().findViewsWithText(confirm, "Delete lists", View.FIND_VIEWS_WITH_TEXT);
        confirm.get(0).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleted lists are flagged with deleted set to 1 rather than removed, while Home keeps 0.
        assertEquals("1", list("Work", "deleted"));
        assertEquals("1", list("Trips", "deleted"));
        assertEquals("0", list("Home", "deleted"));
        // Task B-1 belonged to Work, so it is flagged deleted with its list.
        try (Cursor c = context().getContentResolver().query(SkyToDo.Tasks.CONTENT_URI, null, "id='B-1'", null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(c.getColumnIndex("deleted")));
        }
        // Flagged lists leave the screen; only the default remains.
        assertEquals(List.of("Home"), rows());
    }

    @Test
    public void syncFromThisScreenReloadsTheListsWhenItEnds() {
        Tasks.reset();
        Account me = new Account("me@example.com", "com.google");
        // Registers an account and its token with the shadow AccountManager so that the sync run
        // started below finds both.
        shadowOf(AccountManager.get(context())).addAccount(me);
        AccountManager.get(context()).setAuthToken(me, "oauth2:https://www.googleapis.com/auth/tasks", "token-me");
        shadowOf(lists).clickMenuItem(R.id.action_synctask);
        idle();
        // Robolectric does not run started services by itself, so the test takes the started
        // intent and drives the service with create and startCommand.
        Intent service = TestSupport.nextStartedService(SyncTaskService.class);
        Robolectric.buildService(SyncTaskService.class, service).create().startCommand(0, 1);
        idle();

        // The first row now reads Default List instead of Home, so the rows were reloaded from the
        // provider after the service ended.
        assertEquals(List.of("Default List", "Work", "Trips"), rows());
    }
}

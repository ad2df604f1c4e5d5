/*
 * Checks with Robolectric that two display choices made in the settings screen change what a newly
 * built main list row and the task's detail view show. One choice is the text under a task's title
 * and the other is how its deadline is shown. setUp seeds one list and one task due in two days,
 * with notes. The row therefore first shows the list name and a D-2 countdown, and after the
 * choices it must show the notes and a date.
 */
package com.almero.app.beta.todo.settings;

import static com.almero.app.beta.todo.TestSupport.clickItem;
import static com.almero.app.beta.todo.TestSupport.dueInDays;
import static com.almero.app.beta.todo.TestSupport.idle;
import static com.almero.app.beta.todo.TestSupport.insertList;
import static com.almero.app.beta.todo.TestSupport.insertTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TestSupport;
import com.almero.app.beta.todo.detailview.DetailViewActivity;
import com.almero.app.beta.todo.main.MainActivity;
import com.almero.app.beta.todo.main.MainFragment;
import com.almero.provider.beta.todo.SkyToDo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        insertList("A", "Home", true);
        insertTask("A-1", "A", "Dentist", dueInDays(2));
        ContentValues v = new ContentValues();
        v.put("notes", "bring the card");
        // Notes are set by a separate update on the inserted row, matched by id in the where
        // clause; the test later expects this text under the title once Memo is chosen.
        TestSupport.context().getContentResolver().update(SkyToDo.Tasks.CONTENT_URI, v, "id='A-1'", null);
    }

    /**
     * Returns null for a view that is not VISIBLE instead of its leftover text, so an assertion on
     * a hidden field fails rather than matching stale content.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void theDisplayChoicesChangeTheMainListAndTheDetailView() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Child index 1 is the row for task A-1 in the list as built here, and every assertion on
        // the row depends on that position.
        ViewGroup row = (ViewGroup) fragmentList(main).getChildAt(1);
        assertEquals("Home", text(row, R.id.list));
        // D-2 is the countdown for the deadline two days ahead that setUp gave through
        // dueInDays(2).
        assertEquals("D-2", text(row, R.id.d_day));

        shadowOf(main).clickMenuItem(R.id.action_setting);
        // The settings activity is built from the intent that the menu click started, so it gets
        // whatever that intent carries.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Each heading opens a dialog of options, and the latest dialog is taken as the one just
        // opened, so each pick must directly follow its heading.
        clickItem(settings.getListView(), "Under a task's title");
        clickItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Memo");
        clickItem(settings.getListView(), "Deadline shown as");
        clickItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Date");

        // A new main activity is built instead of reusing the first one, so its rows are drawn
        // with the stored choices.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        row = (ViewGroup) fragmentList(main).getChildAt(1);
        assertEquals("bring the card", text(row, R.id.list));
        // Only the day of month is checked, so the test holds whatever date format the locale
        // gives.
        assertTrue(text(row, R.id.date).contains(String.valueOf(java.time.LocalDate.now().plusDays(2).getDayOfMonth())));

        DetailViewActivity detail = Robolectric.buildActivity(DetailViewActivity.class,
                new Intent().putExtra("detailview_taskid", "A-1")).setup().get();
        idle();
        // With the date choice, the detail view hides its D-day field while the list name stays
        // shown.
        assertEquals(View.GONE, detail.findViewById(R.id.detailview_d_day).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detailview_list).getVisibility());
    }

    private static ListView fragmentList(MainActivity main) {
        // The list lives in the MainFragment placed in main_pane; the cast fails if any other
        // fragment sits there.
        return ((MainFragment) main.getFragmentManager().findFragmentById(R.id.main_pane)).getMainListView();
    }
}

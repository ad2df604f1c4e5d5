/*
 * Exercises the home-screen widget end to end under Robolectric. The widget is created through a
 * shadowed AppWidgetManager. Its header texts and counts are read from the view the manager holds,
 * and its rows come from the widget's RemoteViewsService factory. Tests click widget controls or
 * send the broadcasts a row click produces, then check both the app's database and the redrawn
 * widget. setUp makes the local account current, seeds two lists and three tasks (one of them
 * completed), and creates one widget whose id every helper uses.
 */
package com.almero.app.beta.todo.widget;

import static com.almero.app.beta.todo.TestSupport.context;
import static com.almero.app.beta.todo.TestSupport.idle;
import static com.almero.app.beta.todo.TestSupport.insertList;
import static com.almero.app.beta.todo.TestSupport.insertTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TestSupport;
import com.almero.app.beta.todo.main.MainActivity;
import com.almero.provider.beta.todo.SkyToDo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The home-screen widget, with Robolectric's AppWidgetManager as the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.HomeScreen.class)
public class WidgetTest {

    /** Robolectric's AppWidgetManager, which also shows partial updates as a home screen does. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // The update is applied onto the view already held for that widget id instead of a
            // fresh inflation, so only the actions it carries change what text() reads.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    private ShadowAppWidgetManager home;
    /**
     * Id of the one widget created in setUp, passed in every intent the helpers send.
     */
    private int widget;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        // As after the app's first start: the local account is the current one.
        com.almero.app.beta.todo.settings.PreferenceUtils.setPreferences(context(), "accountName",
                context().getString(R.string.local_an_account_name));
        insertList("A", "Home", true);
        insertList("B", "Work", false);
        insertTask("A-1", "A", "Water plants", -1);
        insertTask("B-1", "B", "Write report", -1);
        insertTask("B-2", "B", "Send invoice", -1);
        ContentValues done = new ContentValues();
        done.put("status", "completed");
        done.put("completed", System.currentTimeMillis());
        // B-2 is marked completed with the current time, giving the 2 open and 1 done counts the
        // first test checks.
        context().getContentResolver().update(SkyToDo.Tasks.CONTENT_URI, done, "id='B-2'", null);
        home = shadowOf(AppWidgetManager.getInstance(context()));
        // createWidget returns the new widget's id, which every helper then uses.
        widget = home.createWidget(SkyToDoAppWidgetProvider.class, R.layout.widget_layout);
        idle();
    }

    private String text(int id) {
        // Reads from the view the home screen currently holds for the widget, which partial
        // updates change in place.
        return ((TextView) home.getViewFor(widget).findViewById(id)).getText().toString();
    }

    /** The rows the home screen shows, as the widget's RemoteViewsService serves them. */
    private List<String> rows() {
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        // The factory is obtained as a host would get it: from a created service and an intent
        // naming the widget.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(SkyToDoAppWidgetService.class)
                .create().get().onGetViewFactory(intent);
        idle();
        // onDataSetChanged is called before getCount, as a host does, so the count reflects the
        // current database.
        factory.onDataSetChanged();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Each RemoteViews row is applied with no parent and its title is read, so the list
            // keeps the factory's order.
            View row = factory.getViewAt(i).apply(context(), null);
            titles.add(((TextView) row.findViewById(R.id.task_title)).getText().toString());
        }
        return titles;
    }

    private void sendFromRow(String action, int position) {
        // Sends the broadcast a row click is expected to produce: the action gets the app's
        // package prefix, and the row position plus the widget id tell the receiver which task is
        // meant.
        context().sendBroadcast(new Intent("com.almero.app.beta.todo." + action)
                .putExtra("taskListPosition", position).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        idle();
    }

    @Test
    public void anAddedWidgetShowsTheTasksAndCountsAndItsSettingsPickTheList() throws Exception {
        // With no list chosen, the widget covers all lists: 2 open, 1 completed, and 3 rows.
        assertEquals("All lists", text(R.id.widget_title));
        assertEquals("2", text(R.id.widget_not_complete_count));
        assertEquals("1", text(R.id.widget_complete_count));
        assertEquals(3, rows().size());

        home.getViewFor(widget).findViewById(R.id.setting_button).performClick();
        // The settings button starts SettingWidgetActivity from the application, so its intent is
        // read from the application's shadow.
        SettingWidgetActivity settings = Robolectric.buildActivity(SettingWidgetActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 of the dialog's list is picked; the assertions below expect that choice to be
        // Work.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(2), 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
        assertEquals("Work", text(R.id.widget_title));
        assertEquals("1", text(R.id.widget_not_complete_count));
        // Narrowed to Work, the rows include its completed task, while the open count drops to 1.
        assertEquals(List.of("Write report", "Send invoice"), rows());
    }

    @Test
    public void tickingATaskInTheWidgetMarksItDoneInTheApp() {
        List<String> before = rows();
        // The position is looked up in the current rows, so the test does not depend on row order.
        sendFromRow("TASK_CHECKBOX_CLICKED_ACTION", before.indexOf("Water plants"));
        try (Cursor c = context().getContentResolver().query(SkyToDo.Tasks.CONTENT_URI, null, "id='A-1'", null, null)) {
            c.moveToFirst();
            assertEquals("completed", c.getString(c.getColumnIndex("status")));
        }
        // Ticking moves the counts from 2 open and 1 done to 1 and 2.
        assertEquals("1", text(R.id.widget_not_complete_count));
        assertEquals("2", text(R.id.widget_complete_count));
    }

    @Test
    public void theTitleOpensTheAppAndARowItsTasksDetail() {
        home.getViewFor(widget).findViewById(R.id.widget_title).performClick();
        Intent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A click on the title launches MainActivity.
        assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());

        sendFromRow("TASK_LIST_ITEM_CLICKED_ACTION", rows().indexOf("Water plants"));
        Intent row = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.DETAIL_ACTIVITY_LAUNCH_ACTION, row.getAction());
        // A row click reaches the app through MainActivity with the detail launch action; building
        // MainActivity from that intent shows the second start, which opens the detail view for
        // A-1.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, row).setup().get();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals("A-1", detail.getStringExtra("detailview_taskid"));
    }

    @Test
    public void quickAddPutsATaskInTheWidgetsListAndRefusesABlankTitle() {
        home.getViewFor(widget).findViewById(R.id.task_input).performClick();
        QuickTaskAddActivity add = Robolectric.buildActivity(QuickTaskAddActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText title = dialog.findViewById(R.id.text_input);
        title.setText("  ");
        // A title of spaces only leaves the positive button disabled, so a blank title cannot be
        // saved.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        title.setText("Buy bread");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(add.isFinishing());
        assertTrue(rows().contains("Buy bread"));
        // The new task lands in the widget's list, all lists here, and raises the open count from
        // 2 to 3.
        assertEquals("3", text(R.id.widget_not_complete_count));
    }

    @Test
    public void aTaskAddedInTheAppUpdatesTheWidget() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((TextView) main.findViewById(R.id.autoinput)).setText("Call mom");
        // The add goes only through the main screen's quick input, yet the widget's count and rows
        // must follow.
        main.findViewById(R.id.input_confirm).performClick();
        idle();
        assertEquals("3", text(R.id.widget_not_complete_count));
        assertTrue(rows().contains("Call mom"));
    }
}

package com.almero.app.beta.todo.main;

import static com.almero.app.beta.todo.TestSupport.context;
import static com.almero.app.beta.todo.TestSupport.dueInDays;
import static com.almero.app.beta.todo.TestSupport.idle;
import static com.almero.app.beta.todo.TestSupport.insertList;
import static com.almero.app.beta.todo.TestSupport.insertTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainActivity activity;
    private MainFragment fragment;

    @Before
    public void setUp() {
        TestSupport.runBackgroundInline();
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
        try (Cursor c = context().getContentResolver().query(SkyToDo.Lists.CONTENT_URI, null, "defaultlist=1", null, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals(2, activity.getActionBar().getNavigationItemCount());
    }

    @Test
    public void quickAddShowsTheTaskAndRefusesABlankTitle() {
        launch();
        AutoCompleteTextView input = activity.findViewById(R.id.autoinput);
        input.setText("   ");
        activity.findViewById(R.id.input_confirm).performClick();
        idle();
        assertEquals(context().getString(R.string.toast_input_task), ShadowToast.getTextOfLatestToast());

        input.setText("Buy milk");
        activity.findViewById(R.id.input_confirm).performClick();
        idle();
        assertEquals(context().getString(R.string.saved_task_message), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(context().getString(R.string.today), "Buy milk"), rows());
    }
}

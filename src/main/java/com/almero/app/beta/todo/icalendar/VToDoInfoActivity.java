/*
 * Shows the to-do items found in an iCalendar file and lets the user save a chosen subset as
 * tasks. The file comes from the launching intent's data URI. VToDoParsingTask reads it on a
 * background thread and counts complete BEGIN:VTODO/END:VTODO blocks, then hands the text to
 * VtodoParser. The list is built only once an ASyncDbHelper query reports its end. The action-bar
 * save item starts a contextual mode run by SaveModeCallback, where rows are picked by keys, by
 * the select-all popup, or by dragging down the checkbox column (MultiCheckListener).
 * TaskListAdapter's per-row Boolean flags are the shared selection state that all of these read
 * and write, and VToDoSavingTask inserts the selected rows into the default list.
 */
package com.almero.app.beta.todo.icalendar;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.beta.todo.ASyncDbHelper;
import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TaskListModel;
import com.almero.app.beta.todo.TaskModel;
import com.almero.app.beta.todo.TaskUtils;
import com.almero.app.beta.todo.settings.PreferenceUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class VToDoInfoActivity extends Activity
{
	private static final boolean DEBUG = false;
	private static final String TAG = "VToDoInfoActivity";

	/**
	 * Intent extra keys. When a row is tapped, this class fills the summary, description, due and
	 * priority keys for VToDoDetailInfoActivity.
	 */
	public static final String EXTRA_TASK_ID = "id";
	public static final String EXTRA_TASK_LIST_ID = "listId";
	public static final String EXTRA_TASK_SUMMARY = "summary";
	public static final String EXTRA_TASK_DESCRIPTION = "description";
	public static final String EXTRA_TASK_DUE = "due";
	public static final String EXTRA_TASK_PRIORITY = "priority";

    /**
     * The loading text is shown in onPreExecute and hidden in onPostExecute. The no-item text is
     * hidden when parsing starts.
     */
    private TextView mLoadingText;
    private TextView mNoItemText;

    private ListView mTaskListView;
    private TaskListAdapter mTaskListAdapter;

    /**
     * Created and started in onCreate. execute() runs onPreExecute synchronously on the UI thread,
     * so the parsing dialog already exists when onDestroy dereferences it.
     */
    private VToDoParsingTask mParsingTask;
    /**
     * Stays null until the user confirms a save, which is why onDestroy checks it before touching
     * its dialog.
     */
    private VToDoSavingTask mSavingTask;

    /**
     * Read through the content resolver, so any URI scheme the resolver can open works here.
     */
    private Uri mIcsFileUri;

    /**
     * One instance is reused for every save-mode session. The adapter reaches it to update the
     * selected count and the visibility of the save item.
     */
    private SaveModeCallback mSaveModeCallback = new SaveModeCallback();

    private Context mContext;

    /**
     * Created in the database helper's onEnd together with the adapter. It receives the list's
     * touch and scroll events and the adapter's check-state changes.
     */
    MultiCheckListener mListener;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        // With the same flag as value and mask, only DISPLAY_SHOW_HOME is turned on, and the other
        // display flags are left as they were.
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_HOME
                , ActionBar.DISPLAY_SHOW_HOME
        );

        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setTitle(R.string.app_name);

        setContentView(R.layout.vtodo_info);

        mContext = this;

        mLoadingText = (TextView)findViewById(R.id.loading_text);
        mNoItemText = (TextView)findViewById(R.id.no_item_text);

        mTaskListView = (ListView)findViewById(R.id.task_list);
        // Lets focusable row children, such as the checkbox with its key listener, take D-pad
        // focus inside the list.
        mTaskListView.setItemsCanFocus(true);

        Intent intent = getIntent();

        mIcsFileUri = null;
        // The file to import is the data URI of the launching intent.
        mIcsFileUri = intent.getData();

        mParsingTask = new VToDoParsingTask();
        // Parsing starts at once. The list, adapter and listener are created later, in the
        // database callback, so none of them exist before that callback runs.
        mParsingTask.execute();
    }

    @Override
    protected void onDestroy()
    {
        // The dialogs go with their screen; a task that ends later finds them dismissed already.
        mParsingTask.mParsingProgressDialog.dismiss();
        if(mSavingTask != null)
            mSavingTask.mSavingProgressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.vtodo_info_title_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = false;

        switch (item.getItemId())
        {
            case R.id.info_action_save:
                // startActionMode calls SaveModeCallback.onCreateActionMode and then
                // onPrepareActionMode. Both use mTaskListAdapter, which exists only after parsing
                // and the database callback have finished.
                startActionMode(mSaveModeCallback);
                isHandled = true;
                break;

            default:
                // Any item other than save falls back to the platform handling.
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    /**
     * Reads the whole file into one string while counting complete VTODO blocks, then runs
     * VtodoParser only when at least one block was seen. onPostExecute either shows the list or
     * finishes the screen with a toast.
     */
    private class VToDoParsingTask extends AsyncTask<Object, Void, ArrayList<TaskModel>>
    {
        /**
         * Set to an empty list in onPreExecute, so doInBackground returns an empty list when no
         * block is found. The onEnd callback reads this field rather than the result parameter,
         * and both refer to the same list.
         */
        private ArrayList<TaskModel> mResultTaskList;
        private ProgressDialog mParsingProgressDialog;
        /**
         * Count of BEGIN:VTODO lines that were later closed by END:VTODO. It is written on the
         * background thread and read in onPostExecute to choose the outcome.
         */
        private int mVToDoCount;

        @Override
        protected void onPreExecute()
        {
            mResultTaskList = new ArrayList<TaskModel>();

            mLoadingText.setVisibility(View.VISIBLE);
            mNoItemText.setVisibility(View.GONE);

            mParsingProgressDialog = new ProgressDialog(VToDoInfoActivity.this);
            mParsingProgressDialog.setTitle(R.string.task_data_parsing_dialog_title);
            mParsingProgressDialog.setMessage(getResources().getString(R.string.task_data_parsing_dialog_message));
            mParsingProgressDialog.show();

            mVToDoCount = 0;
        }

        @Override
        protected ArrayList<TaskModel> doInBackground(Object... params)
        {
            StringBuilder sb = null;

            try
            {
                // If opening or reading throws, the empty catch below ends the reading. The count
                // then holds only the blocks seen before the failure.
                InputStream is = getContentResolver().openInputStream(mIcsFileUri);
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String aLineStr;
                sb = new StringBuilder();

                // A block counts only when END:VTODO follows a BEGIN:VTODO. For the lines
                // BEGIN:VTODO, SUMMARY:a, END:VTODO, END:VTODO the count is 1, because the second
                // END finds the flag already cleared.
                boolean isOpenningVToDo = false;

                while((aLineStr = br.readLine()) != null)
                {
                    // The match is exact and case-sensitive, so a line such as "begin:vtodo" or
                    // one with trailing spaces does not open a block.
                    if(aLineStr.equals("BEGIN:VTODO"))
                        isOpenningVToDo = true;

                    if(isOpenningVToDo && aLineStr.equals("END:VTODO"))
                    {
                        mVToDoCount++;
                        isOpenningVToDo = false;
                    }

                    // readLine strips CR and LF, so lines are rejoined with a plain "\n". No
                    // newline is added after END:VCALENDAR, so a file ending with that line gives
                    // text with no trailing newline.
                    sb.append(aLineStr);

                    if(!aLineStr.equals("END:VCALENDAR"))
                        sb.append("\n");
                }

                br.close();
                is.close();

            }
            catch(Exception ex) { }

            // When opening the stream failed, sb is still null, but the count is 0, so sb is never
            // used. After a failure partway through, the text read up to that point is parsed if
            // it held a complete block.
            if(mVToDoCount > 0)
            {
                String vToDoSrcStr = sb.toString();
                VtodoParser vToDoParser = new VtodoParser(vToDoSrcStr);
                vToDoParser.parse();

                // The parser's list replaces the empty one. It can still be empty even when blocks
                // were counted, and onPostExecute handles that case separately.
                mResultTaskList = vToDoParser.getResultTaskList();

                Log.d(TAG, "mResultTaskList.size() = " + mResultTaskList.size());
            }

            return mResultTaskList;
        }

        @Override
        protected void onPostExecute(ArrayList<TaskModel> result)
        {
            // The dialog is dismissed before branching, so it closes whether the list is shown or
            // the screen finishes.
            mParsingProgressDialog.dismiss();
            mLoadingText.setVisibility(View.GONE);

            // Two outcomes end in the same toast and finish(): no complete VTODO block was found,
            // or the parser returned no tasks.
            if(mVToDoCount > 0)
            {
                if (result.size() > 0)
                {
                    ArrayList<TaskListModel> taskLists = new ArrayList<TaskListModel>();
                    taskLists.clear();

                    (new ASyncDbHelper(getApplicationContext(),
                            new ASyncDbHelper.onDbHelperCb()
                            {
                                @Override
                                public void onStart()
                                {
                                }

                                // Runs when the helper reports its end. Only from this point are
                                // the adapter and listener non-null, and save mode depends on
                                // both.
                                @Override
                                public void onEnd()
                                {
                                    // The adapter copies mResultTaskList in the same order, so a
                                    // row position is also an index into mResultTaskList. The
                                    // click handler below relies on this.
                                    mTaskListAdapter = new TaskListAdapter(mContext, mResultTaskList);
                                    mListener = new MultiCheckListener(VToDoInfoActivity.this, mTaskListView, mTaskListAdapter);

                                    // Multiple-choice mode lets the ListView keep its own checked
                                    // array. MultiCheckListener.setItemChecked mirrors the
                                    // adapter's flags into it.
                                    mTaskListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                                    mTaskListView.setAdapter(mTaskListAdapter);
                                    // The list has no divider, yet MultiCheckListener still widens
                                    // each row's border by the divider dimension.
                                    mTaskListView.setDivider(null);

                                    mTaskListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                    {
                                        @Override
                                        public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
                                        {
                                            // The detail screen receives plain values taken from
                                            // the task at the tapped position, not the task
                                            // object.
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setClass(getApplicationContext(), VToDoDetailInfoActivity.class);
                                            intent.putExtra(EXTRA_TASK_SUMMARY, mResultTaskList.get(position).getTitle());
                                            intent.putExtra(EXTRA_TASK_DESCRIPTION, mResultTaskList.get(position).getNotes());
                                            intent.putExtra(EXTRA_TASK_DUE, mResultTaskList.get(position).getDue());
                                            intent.putExtra(EXTRA_TASK_PRIORITY, mResultTaskList.get(position).getPriority());
                                            // If VToDoDetailInfoActivity is already in the task
                                            // stack, the activities above it are closed and that
                                            // instance is reused instead of stacking another copy.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    });

                                    // A single listener handles touch, scroll state and
                                    // check-state callbacks. Its touch handling reads the scroll
                                    // state recorded by onScrollStateChanged.
                                    mTaskListView.setOnTouchListener(mListener);
                                    mTaskListView.setOnScrollListener(mListener);
                                    mTaskListAdapter.setOnChangedCheckStateListener(mListener);
                                }
                            }
                    )).doQueryList(taskLists);
                }
                else //There is no parsing result.
                {
                    Toast.makeText(VToDoInfoActivity.this, R.string.no_support_ics_file_data_dialog_message, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            else //There are no vtodo components.
            {
                Toast.makeText(VToDoInfoActivity.this, R.string.no_support_ics_file_data_dialog_message, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Holds its own list of task references and a parallel Boolean list in which index i is the
     * selection of row i. Both lists are kept the same length.
     */
    private class TaskListAdapter extends BaseAdapter
    {
        private Context mContext;
        private ArrayList<TaskModel> mItemsList = new ArrayList<TaskModel>();
        private ArrayList<Boolean> mItemsSelectInfoList = new ArrayList<Boolean>();
        /**
         * Controls whether the checkbox column is drawn. MultiCheckListener reads this field
         * directly to decide whether touches should drive selection.
         */
        private boolean mIsSaveMode;
        private MultiCheckListener mCheckStateListener;

        public TaskListAdapter(Context context, ArrayList<TaskModel> modelList)
        {
            mContext = context;
            mIsSaveMode = false;

            mItemsList.clear();
            // Copies the references, not the tasks. The saving task later changes these same
            // TaskModel objects, so the changes also appear in mResultTaskList.
            mItemsList.addAll(modelList);

            // Every row starts unselected.
            initItemsSelectInfoList(mItemsList.size());
        }

        @Override
        public int getCount()
        {
            return mItemsList == null ? 0 : mItemsList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mItemsList.size();
        }

        @Override
        public long getItemId(int position)
        {
            // The row id is its position.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            String title = mItemsList.get(position).getTitle();

            if (title != null)
                title.length();

            String description = mItemsList.get(position).getNotes();

            if (description != null)
                description.length();

            LayoutInflater inflater = LayoutInflater.from(mContext);

            // A new row view is inflated on every call, so per-row state lives only in
            // mItemsSelectInfoList and never in recycled views.
            ViewGroup view = (ViewGroup)inflater.inflate(R.layout.vtodo_info_list_item, parent, false);

            TextView titleText = (TextView) view.findViewById(R.id.title);
            titleText.setText(title);

            TextView descriptionText = (TextView) view.findViewById(R.id.description);
            descriptionText.setText(description);

            FrameLayout checkboxLayout = (FrameLayout) view.findViewById(R.id.checkbox_layout);

            CheckBox selectCheckBox = (CheckBox) view.findViewById(R.id.select_checkbox);
            // A touch on the box itself does not toggle it. Toggling comes from the keys below or
            // from MultiCheckListener.
            selectCheckBox.setClickable(false);
            // The checkbox's view id becomes the row position.
            selectCheckBox.setId(position);

            selectCheckBox.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    boolean isHandled = false;

                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_ENTER:
                        {
                            // Enter toggles the row on key-up and only shows the pressed state on
                            // key-down. Both are consumed, so the list does not also act on Enter.
                            int focusPos = position;

                            if (event.getAction() == KeyEvent.ACTION_UP)
                            {
                                setItemSelect(focusPos, !getCheckedState(focusPos), true);
                            }
                            else if (event.getAction() == KeyEvent.ACTION_DOWN)
                            {
                                v.setPressed(true);
                            }

                            isHandled = true;

                            // Counts the selected flags again to refresh the button. For example,
                            // flags true, false, true give 2.
                            int selectedIndex = 0;

                            for(Boolean isSelected : mItemsSelectInfoList)
                            {
                                if(isSelected)
                                    selectedIndex++;
                            }

                            mSaveModeCallback.setDropdownButtonText(selectedIndex);

                            break;
                        }

                        // D-pad center toggles on key-up but leaves isHandled false, so the
                        // checkbox's default key handling still runs.
                        case KeyEvent.KEYCODE_DPAD_CENTER: {
                            if (event.getAction() == KeyEvent.ACTION_UP)
                            {
                                int focusPos = position;
                                setItemSelect(focusPos, !getCheckedState(focusPos), true);
                            }
                        }

                        default:
                            break;
                    }

                    return isHandled;
                }
            });

            // In save mode the box shows the row's flag. Outside save mode the whole column is
            // hidden.
            if(mIsSaveMode)
            {
                checkboxLayout.setVisibility(View.VISIBLE);
                selectCheckBox.setVisibility(View.VISIBLE);

                if(mItemsSelectInfoList.get(position))
                    selectCheckBox.setChecked(true);
                else
                    selectCheckBox.setChecked(false);
            }
            else
            {
                checkboxLayout.setVisibility(View.GONE);
                selectCheckBox.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Builds one false flag per row, so the flag list matches the item count.
         */
        private void initItemsSelectInfoList(int size)
        {
            mItemsSelectInfoList.clear();

            for(int i = 0; i < size; i++)
                mItemsSelectInfoList.add(false);
        }

        /**
         * Replaces the rows without resizing mItemsSelectInfoList and without notifying the list.
         */
        public void setTaskList(ArrayList<TaskModel> taskList)
        {
            mItemsList.clear();
            mItemsList.addAll(taskList);
        }

        /**
         * Rebuilds the flag list at the current row count with a single value, then redraws. It is
         * used to clear the selection when save mode is prepared, and by select all and deselect
         * all.
         */
        public void setItemsSelectInfoList(boolean isSelected)
        {
            mItemsSelectInfoList.clear();

            for(int i = 0; i < mItemsList.size(); i++)
                mItemsSelectInfoList.add(isSelected);

            notifyDataSetChanged();
        }

        public void setSaveMode(boolean isSaveMode)
        {
            mIsSaveMode = isSaveMode;
            notifyDataSetChanged();
        }

        /**
         * Builds a new list on each call by scanning every flag, keeping the order of the rows.
         */
        public ArrayList<TaskModel> getSelectedItemList()
        {
            ArrayList<TaskModel> selectedItemList = new ArrayList<TaskModel>();

            for(int i = 0; i < mItemsList.size(); i++)
            {
                if(mItemsSelectInfoList.get(i))
                    selectedItemList.add(mItemsList.get(i));
            }

            return selectedItemList;
        }

        /**
         * Flips one flag in place. The remove and add at the same index keep the list length. It
         * does not update the button or the save item.
         */
        public void setItemSelect(int position, boolean needNotify)
        {
            boolean beforeChangeValue = mItemsSelectInfoList.get(position);
            mItemsSelectInfoList.remove(position);
            mItemsSelectInfoList.add(position, !beforeChangeValue);

            if (needNotify && mCheckStateListener != null)
                mCheckStateListener.onChangedCheckState(position, !beforeChangeValue);
        }

        /**
         * Writes one flag, recounts the selection, refreshes the button text and shows the save
         * item only when something is selected. It then notifies the listener, which mirrors the
         * flag into the ListView. The touch and key paths call it during save mode, after
         * onCreateActionMode has stored mSaveMenu.
         */
        public void setItemSelect(int position, boolean checkState, boolean needNotify)
        {
            // Example: flags false, true, false with (0, true) become true, true, false, so the
            // count is 2 and the save item is shown.
            mItemsSelectInfoList.remove(position);
            mItemsSelectInfoList.add(position, checkState);

            int selectedIndex = 0;

            for (Boolean isSelected : mItemsSelectInfoList)
            {
                if(isSelected)
                    selectedIndex++;
            }

            mSaveModeCallback.setDropdownButtonText(selectedIndex);

            if(getSelectedItemList().size() > 0)
                mSaveModeCallback.getSaveMenu().findItem(R.id.info_action_save).setVisible(true);
            else
                mSaveModeCallback.getSaveMenu().findItem(R.id.info_action_save).setVisible(false);

            if (needNotify && mCheckStateListener != null)
                mCheckStateListener.onChangedCheckState(position, checkState);
        }

        public boolean getCheckedState(int position)
        {
            return mItemsSelectInfoList.get(position);
        }

        public void setOnChangedCheckStateListener(MultiCheckListener l)
        {
            mCheckStateListener = l;
        }
    }

    /**
     * Runs the contextual save mode. Its custom view is a button showing the selected count, and
     * the button's popup offers select all or deselect all. The save action starts VToDoSavingTask
     * and ends the mode.
     */
    public class SaveModeCallback implements ActionMode.Callback, PopupMenu.OnMenuItemClickListener
    {
        private ActionMode mActionMode;

        /**
         * Kept so that the adapter and the popup handler can show or hide the save item outside
         * the callback methods.
         */
        private Menu mSaveMenu;
        private Menu mDropDownMenu;

        private PopupMenu mPopupMenu;

        /**
         * Null until the first onCreateActionMode, which is why setDropdownButtonText checks it.
         */
        private Button mDropdownButton;

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Every time the mode is prepared, the checkboxes are shown and every row is cleared.
            // Returning false reports that this method did not change the menu.
            mTaskListAdapter.setSaveMode(true);
            mTaskListAdapter.setItemsSelectInfoList(false);

            setDropdownButtonText(0);

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Stored so that onActionItemClicked can end the mode after starting a save.
            mActionMode = mode;

            mode.getMenuInflater().inflate(R.menu.vtodo_info_save_mode_menu, menu);

            // Inflated without a parent because it is set as the mode's custom view.
            final View dropDownButtonView = getLayoutInflater().inflate(R.layout.vtodo_info_save_mode_dropdown_button_view, null);
            mode.setCustomView(dropDownButtonView);

            mDropdownButton = (Button)dropDownButtonView.findViewById(R.id.save_mode_dropdown_button);

            mPopupMenu = new PopupMenu(VToDoInfoActivity.this, mDropdownButton);
            mDropDownMenu = mPopupMenu.getMenu();
            mPopupMenu.getMenuInflater().inflate(R.menu.vtodo_info_save_dropdown_menu, mDropDownMenu);

            mPopupMenu.setOnMenuItemClickListener(this);

            mDropdownButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Only one choice is offered. Deselect all appears when every row is selected,
                    // otherwise select all. For example, with 3 rows and 3 selected, only deselect
                    // all is shown.
                    if(mTaskListAdapter.getSelectedItemList().size() == mTaskListAdapter.getCount())
                    {
                        mDropDownMenu.findItem(R.id.action_select_all).setVisible(false);
                        mDropDownMenu.findItem(R.id.action_deselect_all).setVisible(true);
                    }
                    else
                    {
                        mDropDownMenu.findItem(R.id.action_select_all).setVisible(true);
                        mDropDownMenu.findItem(R.id.action_deselect_all).setVisible(false);
                    }

                    mPopupMenu.show();
                }
            });

            mSaveMenu = menu;

            // The save item is visible only while at least one row is selected.
            if(mTaskListAdapter.getSelectedItemList().size() > 0)
                mSaveMenu.findItem(R.id.info_action_save).setVisible(true);
            else
                mSaveMenu.findItem(R.id.info_action_save).setVisible(false);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Leaving the mode hides the checkboxes. The flags stay as they are until the next
            // prepare clears them.
            mTaskListAdapter.setSaveMode(false);

            // A Handler created on the UI thread closes the popup menu 100 ms later and drops the
            // reference. The next onCreateActionMode creates a new one.
            new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);

                    mDropDownMenu.close();
                    mDropDownMenu = null;
                }

            }.sendEmptyMessageDelayed(0, 100);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            // Select all sets every flag, shows the row count on the button and reveals save.
            // Deselect all does the reverse with 0.
            if (item.getItemId() == R.id.action_select_all)
            {
                mTaskListAdapter.setItemsSelectInfoList(true);

                setDropdownButtonText(mTaskListAdapter.getCount());
                mSaveMenu.findItem(R.id.info_action_save).setVisible(true);
            }
            else if(item.getItemId() == R.id.action_deselect_all)
            {
                mTaskListAdapter.setItemsSelectInfoList(false);

                setDropdownButtonText(0);
                mSaveMenu.findItem(R.id.info_action_save).setVisible(false);
            }

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            if(item.getItemId() == R.id.info_action_save)
            {
                // onPreExecute runs inside execute(), so the dialog's maximum is taken before
                // finish(). The flags survive finish(), because onDestroyActionMode only hides the
                // column, so doInBackground still sees the same selection.
                mSavingTask = new VToDoSavingTask();
                mSavingTask.execute();
                mActionMode.finish();
            }

            return false;
        }

        private void setDropdownButtonText(int selectedCount)
        {
            // The text is the count followed directly by the string resource, with no separator
            // added.
            String dropdownButtonText = selectedCount +
                    getResources().getString(R.string.vtodo_info_save_dropdown_button_text);

            if(mDropdownButton != null)
                mDropdownButton.setText(dropdownButtonText);
        }

        public Menu getSaveMenu()
        {
            return mSaveMenu;
        }
    }

    /**
     * Inserts each selected task into the default list, advancing a progress dialog by one per
     * insert, then marks the preferences for a reload and shows a toast.
     */
    private class VToDoSavingTask extends AsyncTask<Object, Void, Void>
    {
        private ProgressDialog mSavingProgressDialog;
        /**
         * The number of tasks inserted so far. When it reaches the selection size, the dialog is
         * dismissed.
         */
        private int mProgress;

        @Override
        protected void onPreExecute()
        {
            mSavingProgressDialog = new ProgressDialog(VToDoInfoActivity.this);
            mSavingProgressDialog.setTitle(R.string.task_data_saving_dialog_title);
            mSavingProgressDialog.setMessage(getResources().getString(R.string.task_data_saving_dialog_message));
            // The maximum is the number of rows selected when saving starts, so each insert
            // advances the bar by one step.
            mSavingProgressDialog.setMax(mTaskListAdapter.getSelectedItemList().size());
            mSavingProgressDialog.setProgress(0);
            mSavingProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            ArrayList<TaskModel> savedTaskList = new ArrayList<TaskModel>();
            savedTaskList.clear();
            savedTaskList.addAll(mTaskListAdapter.getSelectedItemList());

            if(savedTaskList.size() > 0)
            {
                // The target list id, account type and account name come from preferences. Only
                // the list id has a fallback, from TaskUtils, and the two account values may stay
                // null.
                String defaultTaskListId = PreferenceUtils.getSharedPreferences(getApplicationContext()).getString("dbdefaultlistid", null);
                String defaultTaskListAccountType = PreferenceUtils.getSharedPreferences(getApplicationContext()).getString("defaultlistaccounttype", null);
                String defaultTaskListAccountName = PreferenceUtils.getSharedPreferences(getApplicationContext()).getString("accountName", null);

                if(defaultTaskListId == null)
                    defaultTaskListId = TaskUtils.getInstance().db_get_defaultlocallistId(getApplicationContext());

                for(int i = 0; i < savedTaskList.size(); i++)
                {
                    TaskModel newTask = savedTaskList.get(i);

                    // The selected TaskModel objects are changed in place. They are the same
                    // objects held by the adapter and mResultTaskList, so saving the same rows
                    // again passes tasks that already carry these values.
                    newTask.setListId(defaultTaskListId);
                    newTask.setAccountType(defaultTaskListAccountType);
                    newTask.setAccountName(defaultTaskListAccountName);

                    TaskUtils.getInstance().db_insert_task(getContentResolver(), newTask);

                    mProgress++;
                    mSavingProgressDialog.incrementProgressBy(1);

                    // The dialog is dismissed from inside the loop, right after the last insert.
                    if(mProgress >= savedTaskList.size())
                        mSavingProgressDialog.dismiss();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Sets the "isneedreload" flag to true before confirming the save to the user.
            PreferenceUtils.setPreferences(getApplicationContext(), "isneedreload", true);
            Toast.makeText(VToDoInfoActivity.this, R.string.vtodo_info_saved_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Whether the finger has moved to a row below (DOWN) or above (UP) the last row whose state
     * was written during a drag.
     */
    private enum OUT_OF_BORDER_DIRECTION
    {
        UP, DOWN
    }

    /**
     * In save mode, takes over touches in the right-hand checkbox column and turns a drag into
     * range selection. Every row crossed gets the opposite of the starting row's state, and rows
     * skipped by a fast move are filled in. Touches elsewhere reach the list as usual, apart from
     * the few cases handled below.
     */
    public class MultiCheckListener implements View.OnTouchListener,  AbsListView.OnScrollListener
    {
        /**
         * The value written to every row in one drag: the inverse of the first row's flag when the
         * drag began.
         */
        private boolean mCheckState;
        private ListView mListView;
        /**
         * Set to INVALID_POSITION when a touch begins outside the column, so later moves and ups
         * do not write rows.
         */
        private int mStartItemPosition;
        /**
         * The last row whose state the drag applied or is about to apply. It is written when the
         * finger leaves its border or lifts.
         */
        private int mItemPositionToCheck;
        /**
         * Taken at touch-down and used to turn adapter positions into child indexes for the rest
         * of the gesture.
         */
        private int mFirstVisiblePosition;
        private Context mContext;
        private TaskListAdapter mAdapter;

        private boolean mScrollable;
        /**
         * True only while the list is in a fling, as set by onScrollStateChanged.
         */
        private boolean mIsScrolling;
        private boolean mDragable;

        private Resources mResources;

        private int mListViewScrollRange;

        private int mLayoutDividerSize;

        /**
         * The vertical pixel range of the current drag row, widened by the divider size. Moves
         * inside it are ignored.
         */
        private int mBorderTop;
        private int mBorderBottom;

        private OUT_OF_BORDER_DIRECTION mDirection;

        public MultiCheckListener(Context context, ListView lv, TaskListAdapter adapter)
        {
            mContext = context;
            mListView = lv;
            mAdapter = adapter;

            mScrollable = true;
            mIsScrolling = false;
            mDragable = false;

            mResources = mContext.getResources();

            // getDimension returns pixels; the fraction is cut off.
            mLayoutDividerSize = (int)mResources.getDimension(R.dimen.vtodo_info_list_divider_size);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if(mAdapter.mIsSaveMode)
            {
                int checkBoxWidth = (int)mResources.getDimension(R.dimen.vtodo_info_list_checkbox_width);
                int deviceWidth = mResources.getDisplayMetrics().widthPixels;

                // Uses the full display width, not the list's width. For example, with a 1080 px
                // display and a 120 px checkbox, any x above 960 drives selection.
                mListViewScrollRange = deviceWidth - checkBoxWidth;

                // Touches in the checkbox column select items by dragging instead of scrolling
                if(event.getX() > mListViewScrollRange)
                {
                    mScrollable = false;

                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            // A touch-down during a fling does not start a drag.
                            if(!mIsScrolling)
                            {
                                mDragable = true;

                                int startYPosition = (int) event.getY();
                                // Looks up the row by y alone, using x = 0.
                                mStartItemPosition = mListView.pointToPosition(0, startYPosition);

                                if (mStartItemPosition != AdapterView.INVALID_POSITION)
                                {
                                    mFirstVisiblePosition = mListView.getFirstVisiblePosition();

                                    if (mFirstVisiblePosition != AdapterView.INVALID_POSITION)
                                    {
                                        // The child index is the adapter position minus the first
                                        // visible position. For example, row 12 with 10 first
                                        // visible gives child 2.
                                        View view = mListView.getChildAt(mStartItemPosition - mFirstVisiblePosition);

                                        if (view != null)
                                        {
                                            setBorder(view);
                                            view.setPressed(true);
                                            view.playSoundEffect(SoundEffectConstants.CLICK);

                                            // If the starting row was checked, the drag unchecks
                                            // rows, and if it was unchecked, the drag checks them.
                                            if (mAdapter != null)
                                                mCheckState = !mAdapter.getCheckedState(mStartItemPosition);

                                            // The starting row is not written yet. A tap writes it
                                            // on touch-up, so down on an unchecked row followed by
                                            // up calls setItemSelect(row, true).
                                            mItemPositionToCheck = mStartItemPosition;
                                        }
                                    }
                                }
                            }

                            break;

                        case MotionEvent.ACTION_MOVE:
                            if(mDragable && mStartItemPosition != AdapterView.INVALID_POSITION)
                            {
                                int curY = (int) event.getY();

                                // Moves that stay inside the current row's border are consumed
                                // without any change.
                                if (isInBorder(curY))
                                    return true;
                                else
                                {
                                    // Moves the border to the row now under the finger, then
                                    // writes the row tracked so far before advancing.
                                    changeBorder(curY);

                                    if (mAdapter != null)
                                        mAdapter.setItemSelect(mItemPositionToCheck, mCheckState, true);

                                    int curItemPosition = mListView.pointToPosition(0, curY);

                                    if (curItemPosition != AdapterView.INVALID_POSITION)
                                    {
                                        // Fills the rows between the old and new position. For
                                        // example, tracked 3 and now 6 sets 4 and 5, while tracked
                                        // 6 and now 2 sets 5, 4 and 3. The new row is written on
                                        // the next move or on lift.
                                        mDirection = getDirection(curItemPosition);

                                        if (mAdapter != null)
                                        {
                                            if (mDirection == OUT_OF_BORDER_DIRECTION.DOWN)
                                            {
                                                if (mItemPositionToCheck != curItemPosition - 1)
                                                    for (int i = mItemPositionToCheck + 1; i < curItemPosition; i++)
                                                        mAdapter.setItemSelect(i, mCheckState, true);
                                            }
                                            else
                                            {
                                                if (mItemPositionToCheck != curItemPosition + 1)
                                                    for (int i = mItemPositionToCheck - 1; i > curItemPosition; i--)
                                                        mAdapter.setItemSelect(i, mCheckState, true);
                                            }
                                        }

                                        // Over a gap or past the last row, pointToPosition gives
                                        // INVALID_POSITION and the tracked row stays the same.
                                        mItemPositionToCheck = curItemPosition;
                                    }
                                }
                            }

                            break;

                        case MotionEvent.ACTION_UP:
                            if(mStartItemPosition != AdapterView.INVALID_POSITION)
                            {
                                // Lifting writes the last tracked row and allows scrolling again.
                                if (mAdapter != null)
                                    mAdapter.setItemSelect(mItemPositionToCheck, mCheckState, true);

                                mDragable = false;
                                mScrollable = true;
                            }

                            break;

                        default:
                            break;
                    }

                    // Every event in the column is consumed, so the list neither scrolls nor
                    // reports clicks from it.
                    return true;
                }

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // A touch-down outside the column cancels any drag state. It is consumed
                        // unless a fling is running, in which case it falls through to the list.
                        mStartItemPosition = AdapterView.INVALID_POSITION;
                        mScrollable = true;

                        if(mIsScrolling)
                            break;
                        else
                            return true;

                    case MotionEvent.ACTION_MOVE:
                        mDragable = false;

                        // If this gesture began in the column, where mScrollable was cleared, the
                        // move is rewritten as ACTION_CANCEL before the list sees it.
                        if(!mScrollable)
                            event.setAction(MotionEvent.ACTION_CANCEL);

                        // Reached with a valid start only when a drag began in the column and slid
                        // out, so the tracked row is written before leaving.
                        if(mStartItemPosition != AdapterView.INVALID_POSITION)
                        {
                            if (mAdapter != null)
                                mAdapter.setItemSelect(mItemPositionToCheck, mCheckState, true);
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        mDragable = false;
                        mScrollable = true;

                        break;
                }
            }

            // Returning false lets the list handle the event itself.
            return false;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){}

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // Of the three scroll states, only the fling state sets this flag to true.
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                mIsScrolling = true;
            else
                mIsScrolling = false;
        }

        public OUT_OF_BORDER_DIRECTION getDirection(int curItemPosition)
        {
            // A position equal to the tracked row counts as UP.
            return curItemPosition - mItemPositionToCheck > 0 ? OUT_OF_BORDER_DIRECTION.DOWN : OUT_OF_BORDER_DIRECTION.UP;
        }

        /**
         * Mirrors an adapter flag change into the ListView's own checked array.
         */
        public void onChangedCheckState(int nPos, boolean bChecked)
        {
            setItemChecked(nPos, bChecked);
        }

        protected void setItemChecked(int position, boolean bChecked)
        {
            if (mListView != null)
                mListView.setItemChecked(position, bChecked);
        }

        public boolean isInBorder(int curY)
        {
            // The limits are strict, so a y exactly on the top or bottom edge counts as outside.
            if(mBorderTop < curY && curY < mBorderBottom)
                return true;
            else
                return false;
        }

        public void changeBorder(int y)
        {
            int itemPosition = mListView.pointToPosition(0, y);
            // If y is over no row, the position is INVALID_POSITION, getChildAt returns null for
            // an out-of-range index, and the border stays unchanged.
            View view = mListView.getChildAt(itemPosition - mFirstVisiblePosition);

            if(view != null)
                setBorder(view);
        }

        public void setBorder(View view)
        {
            if(view != null)
            {
                int top = view.getTop();
                int bottom = view.getBottom();

                // Example: a row from 200 to 320 with a 4 px divider size gives a border of 196 to
                // 324.
                mBorderTop = top - mLayoutDividerSize;
                mBorderBottom = bottom + mLayoutDividerSize;
            }
        }
    }
}

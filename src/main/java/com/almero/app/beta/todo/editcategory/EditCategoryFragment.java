/*
 * Shows the user's task lists (categories) and lets them be added, renamed and deleted in bulk. A
 * CursorLoader queries the lists provider, and onLoadFinished turns each result into TaskListModel
 * objects for the list view's adapter. Add and rename go through input dialogs that write via
 * ASyncDbHelper. Delete runs inside an ActionMode driven by SelectionModeCallback, which puts the
 * adapter into delete mode and asks for confirmation before removing the selected list ids.
 * Controller events and database changes reach the loader through reStartLoader, which requeries
 * with the current list selection.
 */
package com.almero.app.beta.todo.editcategory;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.beta.todo.ASyncDbHelper;
import com.almero.app.beta.todo.Controller;
import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.SoftKeyUtils;
import com.almero.app.beta.todo.TaskListModel;
import com.almero.app.beta.todo.TaskUtils;
import com.almero.app.beta.todo.settings.PreferenceUtils;
import com.almero.provider.beta.todo.SkyToDo;

import java.util.ArrayList;

public class EditCategoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, Controller.EventHandler{
    private static final boolean DEBUG = false;
    private static final String TAG = "EditCategoryFragment";
    /**
     * When non-null, onCreateLoader queries the tasks URI with this value appended instead of the
     * lists URI.
     */
    private String mCurFilter = null;
    private EditCategoryAdapter mAdapter;
    private AlertDialog mTaskListCreateDialog;
    private AlertDialog mTaskListRenameDialog;
    /**
     * Null until onActivityCreated stores the loader, so reStartLoader does nothing before then.
     */
    private CursorLoader mLoader = null;
    /**
     * Set in onCreateOptionsMenu; the delayed runnable in onLoadFinished reads it to show or hide
     * the delete action.
     */
    private Menu mMenu;
    private EditCategoryListView mListView;
    /**
     * One callback instance is shared by the delete menu action, getModeCallback and handleEvent,
     * so selection state and the action-mode menu stay in one place.
     */
    private SelectionModeCallback mSelectedCallback = new SelectionModeCallback();
    
    //task list projection
    final static String [] LISTS_PROJECTION = { "_id", "title" };

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called and mMenu would never be set.
        setHasOptionsMenu(true);
    }
    
    
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's own root parameters are not applied against
        // the container.
        View v = inflater.inflate(R.layout.edit_category_fragement, null);
        
        mListView = (EditCategoryListView)v.findViewById(R.id.edit_category_main_list);
        mListView.setDivider(null);
        // The adapter is owned by the custom list view; this fragment only keeps a reference to it
        // for selection and data calls.
        mAdapter = mListView.getAdapter();
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // While the action mode has the adapter in delete mode, taps are left to
                // selection, so only normal mode opens the rename dialog.
                if(!mAdapter.getDeleteMode()){
                    inputDialogRenameCategory(position);
                }
            }
            
        });
        return v;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Loader id 0 is the only loader here; it is kept as a CursorLoader so reStartLoader can
        // change its selection later.
        mLoader = (CursorLoader) getLoaderManager().initLoader(0, null, this);
    }
        

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri;
        // With no filter, the lists URI is queried; with one, the tasks URI gets the URI-encoded
        // filter as an extra path segment.
        if (mCurFilter != null) {
            baseUri = Uri.withAppendedPath(SkyToDo.Tasks.CONTENT_URI,
                    Uri.encode(mCurFilter));
        } else {
            baseUri = SkyToDo.Lists.CONTENT_URI;
        }
        // The projection is null, so all columns are returned; rows with the higher defaultlist
        // value sort first.
        return new CursorLoader(getActivity(),
                baseUri, null, TaskUtils.getInstance().getListWhere(getActivity().getApplicationContext()), null,
                "defaultlist DESC");
        
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A closed cursor cannot be read, so a fresh query is started instead of converting it.
        if(cursor.isClosed()){
            reStartLoader();
        }else{  
            ArrayList<TaskListModel> tasklist = new ArrayList<TaskListModel>();
            // An empty cursor leaves the adapter's previous data in place and skips the
            // conversion.
            if (cursor != null && cursor.getCount() != 0) {
                tasklist.clear();
                TaskUtils.getInstance().taskListCursorToTaskListModel(
                        getActivity().getApplicationContext(), cursor, tasklist);
                mAdapter.setTaskListModel(tasklist);
                mListView.invalidate();
            }
            // This Handler is bound to the calling thread's looper, so the runnable runs there
            // after 500 ms and reads mMenu from onCreateOptionsMenu.
            Handler h = new Handler();
            final int size = tasklist.size();
            h.postDelayed(new Runnable(){

                @Override
                public void run() {
                    // The delete action shows only when more than one list exists: with 1 list it
                    // is hidden, with 3 it is visible.
                    if(size > 1){
                        mMenu.findItem(R.id.action_delete).setVisible(true);
                    }else{
                        mMenu.findItem(R.id.action_delete).setVisible(false);
                    }
                }
                
            }, 500);       
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.category, menu);
        // Kept so later code can toggle the delete item after loads.
        mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home is consumed here with no action, returning true.
            break;
        case R.id.action_add:
            inputDialogAddCategory();
            break;
        case R.id.action_delete:
            // Starts the ActionMode; SelectionModeCallback then switches the adapter into delete
            // mode.
            getActivity().startActionMode(mSelectedCallback);
            break;            
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    /**
     * Exposes the shared callback so other code can act on the same selection mode.
     */
    public SelectionModeCallback getModeCallback(){
        return mSelectedCallback;
    }
    
    /**
     * Returns true once the title passes the blank check; the success toast appears only when
     * doInsert reports success.
     */
    private boolean doAddCategory(EditText taskListTitleEditText){
        String taskListTitle = taskListTitleEditText.getText().toString();
        boolean result = false;
        // An empty name or a name of only spaces is not accepted.
        if (taskListTitle == null || taskListTitle.trim().equals("")) {
            // Returning false keeps the add dialog open for the editor-action path.
            return result;
        }
        TaskListModel taskListModel = new TaskListModel(taskListTitle);
        // The new list gets a locally made id before insert.
        taskListModel.setId(TaskUtils.getInstance().db_makeLocalListId(getActivity().getApplicationContext()));
        SharedPreferences pref = PreferenceUtils.getSharedPreferences(getActivity().getApplicationContext());
        // Account name and type come from shared preferences, falling back to the local account
        // resource strings when the keys are absent.
        String accountname = pref.getString("accountName", getResources().getString(R.string.local_an_account_name));
        String accounttype = pref.getString("defaultlistaccounttype", getResources().getString(R.string.local_an_account_type));
        taskListModel.setAccountName(accountname);
        taskListModel.setAccountType(accounttype);
        ASyncDbHelper asyncDbHelper = new ASyncDbHelper(getActivity().getApplicationContext(), null);
        if (asyncDbHelper.doInsert(taskListModel)) {
            Toast.makeText(getActivity(), R.string.toast_category_add_done, Toast.LENGTH_SHORT).show();
        }
        result = true;
                    
        return result;
    }
    /**
     * Builds and shows the add-list dialog; OK and the keyboard action both call doAddCategory,
     * and OK stays disabled while the input is blank.
     */
    private void inputDialogAddCategory(){
        View taskListEntryView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input_category_layout, null);
        final EditText taskListTitleEditText = (EditText) taskListEntryView.findViewById(R.id.text_input);
        // This watcher reads mTaskListCreateDialog, which is assigned below; it only fires on user
        // typing after the dialog is shown, so the field is set by then.
        taskListTitleEditText.addTextChangedListener(new TextWatcher() {
    
                    public void afterTextChanged(Editable s) {
                    
                    }
    
                    public void beforeTextChanged(CharSequence s,
                            int start, int count,
                            int after) {
                    
                    }
    
                    public void onTextChanged(CharSequence s,
                            int start, int before,
                            int count) {
                        String taskListTitle = taskListTitleEditText.getText().toString();
                        if(taskListTitle == null) {
                            mTaskListCreateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        } else if(taskListTitle.trim().length() <= 0) {
                            mTaskListCreateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            mTaskListCreateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
        });
                
        taskListTitleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME action path dismisses the dialog itself because it is not a dialog
                // button; it returns false whether or not the add succeeded.
                if(doAddCategory(taskListTitleEditText)){
                    mTaskListCreateDialog.dismiss();
                    SoftKeyUtils.hideSoftKeyInput(getActivity(), taskListTitleEditText);
                }
                return false;
            }
        });
            
        mTaskListCreateDialog = new AlertDialog.Builder(getActivity())
           .setTitle(R.string.title_category_add)
           .setView(taskListEntryView)
           .setCancelable(true)
           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                   if(doAddCategory(taskListTitleEditText)){
                       dialog.dismiss();
                       SoftKeyUtils.hideSoftKeyInput(getActivity(), taskListTitleEditText);
                   }
               }
           })
           .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   SoftKeyUtils.hideSoftKeyInput(getActivity(), taskListTitleEditText);
               }
           })
           .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        SoftKeyUtils.hideSoftKeyInput(getActivity(), taskListTitleEditText);
                    }   
            })
           .create();
           
        mTaskListCreateDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                   public void onShow(DialogInterface arg0) {         
                    SoftKeyUtils.showSoftKeyInput(getActivity(), taskListTitleEditText);
                   }
        });

        // Set before show so the window opens with the keyboard up for the empty title field.
        mTaskListCreateDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        mTaskListCreateDialog.show();
        
        // getButton only returns the button after show, so OK is disabled here, matching the empty
        // input.
        mTaskListCreateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }
    
    /**
     * Writes only the title column for the list with info.id; the toast is shown without waiting
     * for the update's result.
     */
    private boolean doRenameCategory(EditText categoryinput, final EditCategoryAdapter.ItemInfo info){
        String taskListTitle = categoryinput.getText().toString();
        boolean result = false;
        // An empty name or a name of only spaces is not accepted.
        if (taskListTitle == null || taskListTitle.trim().equals("")) {
            // A blank title returns false, so the caller keeps the dialog and keyboard open.
            return result;
        }
        ContentValues cvalues = new ContentValues();
        cvalues.put("title", taskListTitle);
     
        ASyncDbHelper helper = new ASyncDbHelper(getActivity().getApplicationContext(), null);
        helper.doUpdateList(info.id, cvalues);
        
        Toast.makeText(getActivity(), R.string.toast_category_rename_done, Toast.LENGTH_SHORT).show();
        result = true;
        return result;
    }
    private void inputDialogRenameCategory(int position){
        // The adapter position gives the item's id, title and default/local flags used below.
        final EditCategoryAdapter.ItemInfo info = mAdapter.getCurrentItem(position);
        // A list that is both default and local is refused with a toast naming it as title + " " +
        // default label, and no dialog opens.
        if (info.isdefaultlist && info.islocallist) {
            // The local default list cannot be renamed
            Context mContext = getActivity().getApplicationContext();
            String taskListTitleStr = info.title;
            final String DEFAULT_TASK_LIST =  taskListTitleStr + " " + 
                    mContext.getResources().getString(R.string.default_list_label);
            Toast.makeText(getActivity(), 
                    mContext.getString(R.string.task_list_rename_fail_message,
                            DEFAULT_TASK_LIST),
                    Toast.LENGTH_SHORT).show();
        } else {
            LinearLayout view = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_input_category_layout, null, false);
            final EditText taskListTitleEditText = (EditText) view.findViewById(R.id.text_input);
        
            // The keyboard action renames and dismisses the dialog only on success, returning
            // false either way.
            taskListTitleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {    
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(doRenameCategory(taskListTitleEditText, info)){
                        mTaskListRenameDialog.dismiss();
                        SoftKeyUtils.hideSoftKeyInput(getActivity(), taskListTitleEditText);
                    }
                    return false;
                }
            });
            // Pre-filled before the watcher is attached, so this text does not trigger the enable
            // check.
            taskListTitleEditText.setText(info.title);
            // Selecting all on focus lets typing replace the old name.
            taskListTitleEditText.setSelectAllOnFocus(true);
            mTaskListRenameDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_category_rename)
                    .setView(view)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if(doRenameCategory(taskListTitleEditText, info)){
                                         SoftKeyUtils.hideSoftKeyInput(getActivity(), taskListTitleEditText);
                                    }
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface arg0) {
                            SoftKeyUtils.hideSoftKeyInput(getActivity(), taskListTitleEditText);
                        }   
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SoftKeyUtils.hideSoftKeyInput(getActivity(), taskListTitleEditText);
                        }
                    })
                    .create();    
            // Attached after create() so mTaskListRenameDialog is already set when the watcher
            // runs; OK is enabled only while the trimmed title is non-empty.
            taskListTitleEditText.addTextChangedListener(new TextWatcher() {
        
                public void afterTextChanged(Editable s) {
                
                }
        
                public void beforeTextChanged(CharSequence s,
                        int start, int count,
                        int after) {
                
                }
        
                public void onTextChanged(CharSequence s,
                        int start, int before,
                        int count) {
                    String taskListTitle = taskListTitleEditText.getText().toString();
                    if(taskListTitle == null) {
                        mTaskListRenameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    } else if(taskListTitle.trim().length() <= 0) {
                        mTaskListRenameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        mTaskListRenameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            });  
            mTaskListRenameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface arg0) {
                       SoftKeyUtils.showSoftKeyInput(getActivity(), taskListTitleEditText);
                }
            });
            
            mTaskListRenameDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            mTaskListRenameDialog.show();  
            // The pre-filled title did not trigger the watcher, so OK is enabled explicitly once
            // the buttons exist after show.
            mTaskListRenameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
    }
    
    /**
     * Tells the Controller which event types to deliver here.
     */
    @Override
    public long getSupportedEventTypes() {
        // 548 equals 512 + 32 + 4, the three event types handleEvent tests.
        return 548L;
    }

    @Override
    public void handleEvent(Controller.EventInfo event) {
        // Events 512 and 4 both reload the lists with the current selection.
        if (event.eventType == 512L) {
            reStartLoader();
        }else if(event.eventType == 4L){
            reStartLoader();
        }else if(event.eventType == 32L){

            // Event 32 recounts the adapter's selected ids and puts that count on the selection
            // button title.
            int selectedItemCount = mAdapter.getSeledtedListsId().length;
            mSelectedCallback.setTitleUpdate(selectedItemCount);
            // The action-mode menu is touched only after onCreateActionMode has stored a mode;
            // then the confirm item shows for one or more selected ids and hides at zero.
            if (mSelectedCallback.getActionMode() != null) {
                if (selectedItemCount > 0) {
                    mSelectedCallback.getDeleteMenu().findItem(R.id.action_delete_confirm).setVisible(true);
                } else {
                    mSelectedCallback.getDeleteMenu().findItem(R.id.action_delete_confirm).setVisible(false);
                }                
            }
        }
    }

    @Override
    public void eventsChanged() {
        // NO-OP
    }
    
    /**
     * onContentChanged on a started loader triggers a fresh query, for the account current now
     * (a sync may have changed it). This is a no-op until onActivityCreated has stored the loader.
     */
    public void reStartLoader(){
        if (mLoader != null) {
            mLoader.stopLoading();
            // The selection is replaced while the loader is stopped, so the restart and content
            // change query with the new where clause.
            mLoader.setSelection(TaskUtils.getInstance().getListWhere(getActivity().getApplicationContext()));
            mLoader.startLoading();
            mLoader.onContentChanged();
        }
    }

    /**
     * Exposes the list view so other code can reach the same adapter and view.
     */
    public EditCategoryListView getListView(){
        return mListView;
    }
    
    /**
     * Drives delete mode: the action-mode menu holds the confirm item, a custom button shows the
     * selected count and opens a popup with select-all and deselect-all.
     */
    class SelectionModeCallback implements ActionMode.Callback, PopupMenu.OnMenuItemClickListener{
        private Menu mDeleteMenu;
        private Menu mDropDownMenu;
        private Button mButton;
        private PopupMenu mPopupMenu;
        private ActionMode mActionMode;   
        /**
         * Kept so onDestroyActionMode can dismiss an open delete confirmation.
         */
        private AlertDialog dialog;
        /**
         * The title is the count followed directly by the select_count string, so 3 gives "3" plus
         * that string; it is skipped until the button exists.
         */
        public void setTitleUpdate(int count) {
            String title = new StringBuilder(String.valueOf(count)).append(getResources().getString(R.string.select_count)).toString();
            if (mButton != null) {
                mButton.setText(title);
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // Kept so handleEvent can tell whether a mode has been created.
            mActionMode = actionMode;
            getActivity().getMenuInflater().inflate(R.menu.actionmode, menu);
            mDeleteMenu = menu;
            
            View customView = LayoutInflater.from(getActivity()).inflate(R.layout.selectmode_drowdown_view, null);
            actionMode.setCustomView(customView);
            mButton = (Button)customView.findViewById(R.id.selection_menu);   
            // The popup is anchored to the selection button and reports item clicks to this
            // callback.
            mPopupMenu = new PopupMenu(getActivity(), mButton);
            mDropDownMenu = mPopupMenu.getMenu();
            mPopupMenu.getMenuInflater().inflate(R.menu.select_mode_dropdown_action, mDropDownMenu);
            mPopupMenu.setOnMenuItemClickListener(this);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All selectable rows count as selected when selected ids equal getCount() -
                    // 1: with 5 rows and 4 selected, the popup offers Deselect all, otherwise
                    // Select all.
                    if (mAdapter.getSeledtedListsId().length == (mAdapter.getCount() - 1)) {
                        mDropDownMenu.findItem(R.id.action_select_all).setVisible(false);
                        mDropDownMenu.findItem(R.id.action_deselect_all).setVisible(true);
                    } else {   
                        mDropDownMenu.findItem(R.id.action_select_all).setVisible(true);
                        mDropDownMenu.findItem(R.id.action_deselect_all).setVisible(false);
                    }
                    mPopupMenu.show();
                }
            });
            
            // With a single row, getCount() - 1 is zero selectable rows, so the button is made
            // unclickable.
            if (mAdapter.getCount() == 1) mButton.setClickable(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Each prepare clears selection and the count title, then turns on delete mode so row
            // clicks select instead of rename.
            setTitleUpdate(0);
            mAdapter.setDeleteMode(true);
            mAdapter.setSelectedAllReverse(false);
            mListView.setFocusable(false);
            // Lets row children take focus instead of the list itself, for selection inside rows.
            mListView.setItemsCanFocus(true);
            // Returns false, reporting to the framework that the menu was not updated here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            final ActionMode mode = actionMode;
            boolean restult = false;
            if (menuItem.getItemId() == R.id.action_delete_confirm) {
                // Confirm with nothing selected shows a toast and reports the click handled;
                // otherwise a yes/no dialog asks first.
                if(mAdapter.getSeledtedListsId().length == 0) { 
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_no_selected), Toast.LENGTH_SHORT).show();
                    restult = true;
                } else {
                    dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.dialog_delete_title))
                    .setMessage(getResources().getString(R.string.dialog_delete_category))
                    .setPositiveButton(getResources().getString(R.string.dialog_yes_button), 
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletion runs through ASyncDbHelper with the ids selected at
                                    // the time Yes is pressed; its onEnd callback toasts and
                                    // finishes the mode, which leads to onDestroyActionMode.
                                    new ASyncDbHelper(getActivity().getApplicationContext(), new ASyncDbHelper.onDbHelperCb() {
                                        @Override
                                        public void onStart() {
                                        }      
                                        @Override
                                        public void onEnd() {
                                            Toast.makeText(getActivity(), getResources().getString(R.string.toast_deleted), Toast.LENGTH_SHORT).show();
                                            mode.finish();    
                                        }
                                    }).dbDeleteList(mAdapter.getSeledtedListsId());
                                }
                            })
                   .setNegativeButton(getResources().getString(R.string.dialog_no_button), 
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {      
                                }
                            })
                    .show();  
                }
            } 
            // True only for the empty-selection case; showing the dialog leaves it false.
            return restult;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Leaving the mode turns off delete mode, clears selection and gives focus back to the
            // list.
            mAdapter.setDeleteMode(false);
            mAdapter.setSelectedAllReverse(false);
            mListView.setFocusable(true);
            // Closes a pending confirmation so it cannot act once the mode has ended.
            if (dialog != null) dialog.dismiss();
            
            // Bound to the calling thread's looper; 100 ms later it closes the popup menu and
            // drops it, logging any exception.
            Handler mHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    try {
                        mDropDownMenu.close();
                        mDropDownMenu = null;
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            mHandler.sendEmptyMessageDelayed(0, 100);
        }
        
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Select all marks every selectable row and sets the title to getCount() - 1, e.g. 4
            // for 5 rows, showing the confirm item; deselect all resets to 0 and hides it.
            if (item.getItemId() == R.id.action_select_all) {
                mAdapter.setSelectedAllReverse(true);
                setTitleUpdate(mAdapter.getCount() - 1);
                mDeleteMenu.findItem(R.id.action_delete_confirm).setVisible(true);   
            } else if (item.getItemId() == R.id.action_deselect_all) {  
                mAdapter.setSelectedAllReverse(false);
                setTitleUpdate(0);
                mDeleteMenu.findItem(R.id.action_delete_confirm).setVisible(false);
            }
            // Returns false from both branches, reporting the popup click as not consumed.
            return false;
        }   
        /**
         * Returns the action-mode menu from onCreateActionMode; handleEvent uses it to toggle the
         * confirm item.
         */
        public Menu getDeleteMenu(){
            return mDeleteMenu;
        }
        /**
         * Null until onCreateActionMode runs; handleEvent checks it before touching the menu.
         */
        public ActionMode getActionMode(){
            return mActionMode;
        }
    }
}

/*
 * Shows the user's tasks from the task content provider in a MainListView, and lets the user add,
 * edit, move, complete and delete them. A CursorLoader, started in onActivityCreated, queries with
 * the "currentlistid" preference as filter; onLoadFinished turns each cursor into TaskModel
 * objects for the list adapter and for a static shared list. Controller events of types 256 and
 * 8192 re-filter the same loader through reStartLoader, and type 64 deletes tasks. A quick-input
 * field, a voice button, a long-press context menu and drag-and-drop across category headers all
 * write through ASyncDbHelper. The static fields (quick-input flag, change-order flag, shared task
 * list) are held per class, so every instance of this fragment shares them.
 */
package com.almero.app.beta.todo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.beta.todo.ASyncDbHelper;
import com.almero.app.beta.todo.Controller;
import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.SoftKeyUtils;
import com.almero.app.beta.todo.TaskModel;
import com.almero.app.beta.todo.TaskUtils;
import com.almero.app.beta.todo.alarm.AlarmNotification;
import com.almero.app.beta.todo.settings.PreferenceUtils;
import com.almero.provider.beta.todo.SkyToDo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the loader callback, Controller event handler and drag/drop listener for its own list.
 * The views it touches are looked up in onCreateView, so no callback that uses them may run before
 * the view exists.
 */
public class MainFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AbsListView.OnScrollListener, SearchView.OnQueryTextListener, Controller.EventHandler, MainListView.DragListener, MainListView.DropListener {

    protected static final String BUNDLE_KEY_RESTORE_TIME = "key_restore_time";
    protected static final String BUNDLE_KEY_RESTORE_INSTANCE_ID = "key_restore_instance_id";
    /**
     * The quick-input field. The detail button, the voice result and quickInput all read or clear
     * it.
     */
    AutoCompleteTextView mAutotext;
    private MainActivity mMainActivity;
    /**
     * List ids mapped to list names. onCreateContextMenu fills it and the "move to list" menu
     * entry passes it on to showChooseListDialog.
     */
    LinkedHashMap<String, String> mListnames;

    /**
     * The row that was long-pressed. onCreateContextMenu sets it, and it is read later by the menu
     * handler, the move dialog and the delete callbacks.
     */
    private MainListAdapter.ItemInfo mContextItem;
    private static final String TAG = MainFragment.class.getSimpleName();
    /**
     * Gates every Log.d call in this class.
     */
    private static boolean DEBUG = false;
    private MainListView mMainListView;
    private Button mInputDetailBtn;
    private Button mInputDoneBtn;
    private LinearLayout mEmptyView;
    private TextView mEmptyMessage2;
    /**
     * A single toast that is reused, so pressing submit again on blank input updates one toast
     * instead of stacking new ones.
     */
    private Toast mTaskInputToast;

    /**
     * The columns the loader asks for. The trailing comments give each column's index in the
     * returned cursor.
     */
    static final String[] TASKS_PROJECTION = new String[] {
        "_id", // 0
        "kind", // 1
        "id", // 2
        "etag", // 3
        "title", // 4
        "updated", // 5
        "selflink", // 6
        "parent", // 7
        "position", // 8
        "notes", // 9
        "status", // 10
        "due", // 11
        "completed", // 12
        "deleted", // 13
        "hidden", // 14
        "listid", // 15
        "alarmstate", // 16
        "alarmminutes", // 17
        "priority", // 18
        "accounttype", // 19
        "accountname", // 20
    };

    /**
     * Stays null until onActivityCreated has run initLoader. reStartLoader returns early while it
     * is null.
     */
    private CursorLoader mLoader = null;
    /**
     * When non-null, onCreateLoader appends this value, encoded, to the tasks URI as an extra path
     * segment.
     */
    private String mCurFilter = null;
    /**
     * Holds the choose-list dialog's state: the list id picked so far, and the index of the task's
     * original list.
     */
    private String mSlectedlistId;
    private int mCurrentListPosition;
    /**
     * Request code that pairs the speech recognizer's result with this fragment in
     * onActivityResult.
     */
    public static final int VOICE_ACTION_REQUEST_CODE = 1234;
    /**
     * Static, so every instance shares it. The constructor resets it to false and
     * setQuickInputMode keeps it in step with the screen.
     */
    private static boolean mIsInQuickTaskInput ;
    /**
     * Static. onCreate resets it and setListViewChangeOrderMode sets it. onLoadFinished reads it
     * to keep the menu hidden.
     */
    private static boolean mIsChangeOrderMode = false;
    /**
     * Static list whose contents each load replaces. getSharedTaskModelList hands out this same
     * object, so callers see later loads without asking again.
     */
    private static List<TaskModel> mSharedTaskModelList = new ArrayList<TaskModel>();
    private LinearLayout mQuickTaskInputlayout;

    public MainFragment() {
        if (DEBUG) Log.d(TAG, "MainFragment");
        mIsInQuickTaskInput = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity, or this cast throws ClassCastException. Many handlers
        // below call MainActivity methods through this field.
        mMainActivity = (MainActivity)activity;
        if (DEBUG) Log.d(TAG, "onAttach");
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (DEBUG) Log.d(TAG, "onCreate");
        mIsChangeOrderMode = false;
        mTaskInputToast = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (DEBUG) Log.d(TAG, "onActivityCreated");
        // Id 0 either creates the loader through onCreateLoader or reuses the one that exists. The
        // cast holds because onCreateLoader always returns a CursorLoader. The reference is kept
        // so reStartLoader can change the selection in place.
        mLoader = (CursorLoader) getLoaderManager().initLoader(0, null, this);
        // getOrientation gives the display rotation, which setEmptyMessage2 compares with the
        // Surface.ROTATION_* constants. mEmptyMessage2 was set in onCreateView, which runs
        // earlier.
        int orientation = getActivity().getWindowManager().getDefaultDisplay().getOrientation();
        setEmptyMessage2(orientation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (DEBUG) Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.main_fragment, null);
        mQuickTaskInputlayout =(LinearLayout)v.findViewById(R.id.quick_task_input_layout);
        mMainListView = (MainListView) v.findViewById(R.id.main_list);
        mMainListView.setDragListener(this);
        mMainListView.setDropListener(this);
        mMainListView.setVerticalScrollBarEnabled(true);
        mMainListView.setDivider(null);
        // A long press on a row opens onCreateContextMenu. setListViewChangeOrderMode removes this
        // registration while rows are being dragged.
        registerForContextMenu(mMainListView);
        mEmptyView = (LinearLayout) v.findViewById(R.id.empty_view);
        mEmptyMessage2 = (TextView) v.findViewById(R.id.empty_message2);
        mInputDetailBtn = (Button) v.findViewById(R.id.detail_task_add_button);
        mInputDetailBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends Controller event type 16 with the typed text as last argument. The context
                // menu's second entry sends the same type with a task id instead.
                Controller.getInstance().sendEvent(this, 16L, getActivity(), null, mAutotext.getText().toString());
                mAutotext.setText("");
                // After 500 ms, event 8192 is sent. This fragment handles it itself by restarting
                // the loader, and the action bar leaves quick-input state.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Controller.getInstance().sendEvent(this, 8192L, getActivity());
                        mMainActivity.updateActionBarAdapter(false);
                    }
                }, 500);
                com.almero.app.beta.todo.SoftKeyUtils.hideSoftKeyInput(getActivity(), mAutotext);
            }
        });
        mInputDetailBtn.setVisibility(View.GONE);
        mInputDoneBtn = (Button)v.findViewById(R.id.input_confirm);
        mInputDoneBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAutotext.getText().toString();
                // quickInput returns true only when a non-blank title was handed to the async
                // insert.
                if(quickInput())
                {
                    mMainActivity.updateActionBarAdapter(false);
                }
            }
        });
        // The button stays disabled until the text watcher sees a non-blank title.
        mInputDoneBtn.setEnabled(false);
        // The recognizer's result comes back to onActivityResult with this request code.
        v.findViewById(R.id.voiceinput).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_search_msg));
                try {
                    // If no speech recognizer can handle the intent, the exception is only printed
                    // and nothing else happens.
                    startActivityForResult(intent, VOICE_ACTION_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        mAutotext = (AutoCompleteTextView) v.findViewById(R.id.autoinput);
        mAutotext.setOnEditorActionListener(new AutoCompleteTextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(DEBUG) Log.d(TAG, "actionId = " + actionId);
                // Numpad Enter returns false at once, so it never submits a task here.
                if (event != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        return handled;
                    }
                }
                // Returns true, consuming the action, only when the input was blank. After a task
                // is added it returns false, so the default editor action still runs.
                if (!quickInput()) {
                    handled = true;
                } else {
                    mMainActivity.updateActionBarAdapter(false);
                }
                return handled;
            }
        });
        mAutotext.setOnTouchListener(new AutoCompleteTextView.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Any touch on the field enters quick-input mode: the list and the empty view are
                // hidden, the detail button is shown and the menu is hidden. Returning false lets
                // the field handle the touch as usual, for example to place the cursor.
                mAutotext.requestFocus();
                com.almero.app.beta.todo.SoftKeyUtils.showSoftKeyInput(getActivity(), mAutotext);
                mIsInQuickTaskInput = true;
                setQuickInputMode(true, false);
                mMainActivity.updateActionBarAdapter(true);
                return false;
            }
        });
        mAutotext.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Only whitespace counts as empty. For example "  " trims to length 0 and keeps
                // the button disabled, while " a " enables it.
                String task_title = mAutotext.getText().toString();
                if (task_title == null) {
                    mInputDoneBtn.setEnabled(false);
                } else if (task_title.trim().length() <= 0) {
                    mInputDoneBtn.setEnabled(false);
                } else {
                    mInputDoneBtn.setEnabled(true);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DEBUG) Log.d(TAG, "onResume");
        // The list view gets its own resume and pause calls, in step with the fragment.
        mMainListView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void removeFragments(FragmentManager fragmentManager) {
        if (getActivity().isFinishing()) {
            return;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (DEBUG) Log.d(TAG, "onPause");
        mMainListView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMainListView != null) {
            // The null check covers a fragment destroyed before onCreateView ever set the list
            // view.
            mMainListView.deinitView();
        }
        if (DEBUG) Log.d(TAG, "onDestroy");
    }

    @Override
    public void eventsChanged() {
    }

    @Override
    public long getSupportedEventTypes() {
        // 8512 = 8192 + 256 + 64, the three event types handleEvent branches on.
        return 8512L;
    }

    @Override
    public void handleEvent(Controller.EventInfo event) {
        if (DEBUG) Log.d(TAG, "type = " + event.eventType);
        SharedPreferences pref; 
        if (event.eventType == 256L) {
            // The saved list id may be null. reStartLoader then falls back to all tasks.
            String listid =  PreferenceUtils.getSharedPreferences(getActivity()).getString("currentlistid", null);
            reStartLoader(listid);
            pref = PreferenceUtils.getSharedPreferences(getActivity().getApplicationContext());
            pref.getBoolean("preferences_syncset_autosync", false);
            pref.getString("accountName", getResources().getString(R.string.local_an_account_name));
        } else if (event.eventType == 8192L) {
            String listid =  PreferenceUtils.getSharedPreferences(getActivity()).getString("currentlistid", null);
            reStartLoader(listid);
        } else if (event.eventType == 64L) {
            String[] taskids;
            if (event.extra == 0x1) {
                taskids = mMainListView.getMainListAdater().getCompletedTasksId();
            } else {
                taskids = mMainListView.getMainListAdater().getSeledtedTasksId();
            }
            // With no ids to delete, a toast is shown and no dialog or database work starts.
            if (taskids.length == 0) {
                Toast.makeText(getActivity(), getResources().getString(R.string.toast_no_selected), Toast.LENGTH_SHORT).show();
                return;
            } else if (event.extra == 0x1) {
                // A final copy, so the dialog's anonymous listener can capture the ids.
                final String[] selectedIds =taskids;
                new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.dialog_delete_title))
                            .setMessage(getResources().getString(R.string.dialog_delete_completed))
                            .setPositiveButton(getResources().getString(R.string.dialog_yes_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new ASyncDbHelper(getActivity().getApplicationContext(), new ASyncDbHelper.onDbHelperCb() {
                                         @Override
                                         public void onStart() {    
                                         }
                                         @Override
                                         public void onEnd() {
                                             try {
                                                 for (String taskId : selectedIds) {
                                                     // Each alarm is cancelled by the task's database row
                                                     // id parsed to int. A non-numeric id throws, the
                                                     // catch below ends the loop, and the remaining
                                                     // alarms and the toast are skipped.
                                                     AlarmNotification.getInstance(getActivity()).cancel(Integer.parseInt(TaskUtils.getInstance().getDbIdByTaskId(getActivity(), taskId)));
                                                 }
                                                 Toast.makeText(getActivity(), getResources().getString(R.string.toast_deleted), Toast.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).doDeleteTask(selectedIds);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.dialog_no_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
            } else {
                final String[] selectedIds =taskids;
                new ASyncDbHelper(getActivity().getApplicationContext(), new ASyncDbHelper.onDbHelperCb() {
                     @Override
                     public void onStart() {    
                     }
                     @Override
                     public void onEnd() {
                         try {
                             Toast.makeText(getActivity(), getResources().getString(R.string.toast_deleted), Toast.LENGTH_SHORT).show();
                             // Ends the contextual action mode that was used to select the tasks.
                             mMainActivity.getModeCallback().finish();
                             String listid =  PreferenceUtils.getSharedPreferences(getActivity()).getString("currentlistid", null);
                             reStartLoader(listid);
                             for (String taskId : selectedIds) {
                                 AlarmNotification.getInstance(getActivity()).cancel(Integer.parseInt(TaskUtils.getInstance().getDbIdByTaskId(getActivity(), taskId)));
                             }
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                    }
                }).doDeleteTask(taskids);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (DEBUG) Log.d(TAG, "onCreateLoader");
        Uri baseUri;
        // The filter becomes an encoded extra path segment, so characters such as '/' stay inside
        // one segment.
        if (mCurFilter != null) {
            baseUri = Uri.withAppendedPath(SkyToDo.Tasks.CONTENT_URI,
                        Uri.encode(mCurFilter));
        } else {
            baseUri = SkyToDo.Tasks.CONTENT_URI;
        }
        String listId = PreferenceUtils.getSharedPreferences(getActivity()).getString("currentlistid", null);
        // The same null-to-"view_all_task" fallback appears in reStartLoader. Both must agree, or
        // the first query and later ones would filter differently.
        if (listId == null) {
            listId = "view_all_task";
        }
        CursorLoader cl;
        // A specific list adds "AND listid=?" to the where clause from TaskUtils, and the id is
        // bound as an argument. For list id "abc" the selection args are {"abc"}. "view_all_task"
        // uses the base where clause alone.
        if (!TextUtils.equals(listId, "view_all_task")) {
            String selection = TaskUtils.getInstance().getTaskWhere(mMainActivity.getApplicationContext())
                                + " AND " + String.format("%s=?", "listid");
            String[] selectionarg = new String[] { listId };
            // Rows come sorted by priority, then due time, then alarm minutes, then last update,
            // each highest first.
            cl =  new CursorLoader(getActivity(), baseUri, TASKS_PROJECTION, selection, selectionarg,
                    "priority DESC ,due DESC ,alarmminutes DESC ,updated DESC");
        } else {
            String selection = TaskUtils.getInstance().getTaskWhere(mMainActivity.getApplicationContext());
            String[] selectionarg = null;
            cl =  new CursorLoader(getActivity(), baseUri, TASKS_PROJECTION, selection, selectionarg,
                    "priority DESC ,due DESC ,alarmminutes DESC ,updated DESC");
        }
        return cl;        
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (DEBUG) Log.d(TAG, "onLoadFinished");
        // A cursor that is already closed is ignored, so the adapter and the shared list keep
        // their last contents.
        if (cursor != null && cursor.isClosed()) {
            if (DEBUG) Log.d(TAG, "cursor.isClosed()");
            return;
        }
        // No rows: the shared list is cleared and the empty view replaces the list. The adapter
        // keeps its old models, though they are hidden.
        if (cursor == null || cursor.getCount() ==0 ) {
            mSharedTaskModelList.clear();
            setQuickInputMode(false, true);
        } else {
            setQuickInputMode(false, false);
            final List<TaskModel> taskmodels_db = new ArrayList<TaskModel>();
            taskmodels_db.clear();
            // Fills taskmodels_db from the cursor. The content resolver is passed in as well, so
            // the conversion may run further queries.
            TaskUtils.getInstance().taskCursorToTaskModel(getActivity().getContentResolver(), cursor, taskmodels_db);
            mSharedTaskModelList.clear();
            // The shared list is emptied and refilled, not replaced, so any reference from
            // getSharedTaskModelList stays current.
            mSharedTaskModelList.addAll(0, taskmodels_db);
            // The cursor had rows, but the conversion can still yield none. In that case the empty
            // view is shown and the adapter is left untouched.
            if (taskmodels_db.size() > 0) {
                mMainListView.getMainListAdater().setTaskModels(taskmodels_db);
                mMainListView.invalidateViews();
            } else {
                setQuickInputMode(false, true);
            }
        }
        // setQuickInputMode(false, …) above makes the menu visible, so change-order mode hides it
        // again here.
        if (mIsChangeOrderMode) {
            mMainActivity.setMenuVisible(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (DEBUG) Log.d(TAG, "onLoaderReset");
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (DEBUG) Log.d(TAG, ("onConfigurationChanged"));
        int orientation = getActivity().getWindowManager().getDefaultDisplay().getOrientation();
        setEmptyMessage2(orientation);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (DEBUG) Log.d(TAG, "onDetach");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (DEBUG) Log.d(TAG, "onViewCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DEBUG) Log.d(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (DEBUG) Log.d(TAG, "onStop");
    }

    public MainListView getMainListView() {
        return mMainListView;
    }

    /**
     * Changes only the selection and its arguments of the existing loader. The URI, projection and
     * sort order built in onCreateLoader stay as they were. If it is called before
     * onActivityCreated, nothing happens.
     */
    public void reStartLoader (String listId) {
        if (DEBUG) Log.d(TAG, "reStartLoader  ");
        if (mLoader == null) {
            if (DEBUG) Log.d(TAG, "reStartLoader  mLoader = " + mLoader);
            return;
        }
        mLoader.stopLoading();
        if (listId == null) {
            listId = "view_all_task";
        }
        if (!TextUtils.equals(listId, "view_all_task")) {
            String selection = TaskUtils.getInstance().getTaskWhere(mMainActivity.getApplicationContext())
                                + " AND " + String.format("%s=?", "listid");
            String[] selectionarg = new String[] { listId };
            mLoader.setSelection(selection);
            mLoader.setSelectionArgs(selectionarg);
        } else {
            String selection = TaskUtils.getInstance().getTaskWhere(mMainActivity.getApplicationContext());
            mLoader.setSelection(selection);
            mLoader.setSelectionArgs(null);
        }
        mLoader.startLoading();
        // A loader that is started reacts to onContentChanged with a forced load, so the new
        // selection is queried at once and not only on the next data change.
        mLoader.onContentChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case VOICE_ACTION_REQUEST_CODE:
            // Voice recognition result goes into the quick task input field
            if (resultCode == Activity.RESULT_OK )
            {
                mIsInQuickTaskInput = true;
                setQuickInputMode(true, false);
                mMainActivity.updateActionBarAdapter(true);
                // The recognizer returns its guesses in a list. All of them become dropdown
                // suggestions and the first one fills the field.
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line,matches);
                mAutotext.setAdapter(adapter);
                mAutotext.setText(matches.get(0));
                mAutotext.requestFocus();
                // Puts the cursor at the end of the inserted text.
                mAutotext.setSelection(matches.get(0).length());
        }
        break;
        default:
        }
        // super gets every result, including the voice result handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No context menu while the adapter is in delete mode.
        if (mMainListView.getMainListAdater().getDeleteMode()) {
            return;
        }
        if (v.getId() == R.id.main_list) {
            int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
            mContextItem = (MainListAdapter.ItemInfo)mMainListView.getMainListAdater().getItem(position);
            menu.setHeaderTitle(mContextItem.title);
            String[] menuItems = getResources().getStringArray(R.array.mainlist_contextmenu);
            mListnames = TaskUtils.getInstance().getListNamesByOrder(getActivity().getApplicationContext(), false);
            // Entry id 0 ("move to list") is added only when more than one list exists. The other
            // entries take their array index as id. For example, a three-entry array and one list
            // give items 1 and 2 only.
            if (mListnames.size() > 1) {
                menu.add(0, 0, 0, menuItems[0]);
            }
            for (int i = 1; i<menuItems.length; i++) {
                menu.add(0, i, i, menuItems[i]);
            }
        }
    }
            
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids equal the positions in R.array.mainlist_contextmenu, as added in
        // onCreateContextMenu.
        int menuItemIndex = item.getItemId();
        switch (menuItemIndex) {
        case 0:
            showChooseListDialog(mListnames);
            break;
        case 1:
            // Same event type 16 as the detail button, but carrying the long-pressed task's id.
            Controller.getInstance().sendEvent(this, 16L, getActivity().getApplicationContext(), mContextItem.taskid);
            break;
        case 2:
            LayoutInflater.from(getActivity());
            AlertDialog deleteDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.task_delete_dialog_title)
                .setMessage(R.string.task_delete_dialog_message)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                .setPositiveButton(R.string.done,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                new com.almero.app.beta.todo.ASyncDbHelper(getActivity().getApplicationContext(), new com.almero.app.beta.todo.ASyncDbHelper.onDbHelperCb() {
                                     @Override
                                     public void onStart() {    
                                     }
                                     @Override
                                     public void onEnd() {
                                         try {
                                             Toast.makeText(getActivity(), getResources().getString(R.string.toast_deleted), Toast.LENGTH_SHORT).show();
                                             // The toast comes before the alarm cancel, so a
                                             // failed id parse still leaves the toast shown.
                                             AlarmNotification.getInstance(getActivity()).cancel(Integer.parseInt(TaskUtils.getInstance().getDbIdByTaskId(getActivity(), mContextItem.taskid)));
                                         } catch (Exception e) {
                                             e.printStackTrace();
                                         }
                                    }
                                }).doDeleteTask(new String[]{mContextItem.taskid});
                        }
                    })
                .create();
            deleteDialog.show();
            break;
        default :
        }
        return true;
    }

    /**
     * The map's keys are list ids and its values list names, copied in iteration order into
     * parallel arrays, so keys[i] belongs to values[i]. keys[0] exists because the menu entry
     * leading here is added only for more than one list.
     */
    private void showChooseListDialog(LinkedHashMap<String, String> map) {
        final String[] keys = new String[map.size()];
        final String[] values = new String[map.size()];

        int i = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            keys[i] = entry.getKey();
            values[i] = entry.getValue();
            i++;
        }

        Resources resources = getResources();
        String okText = resources.getString(android.R.string.ok);
        String titleText = resources.getString(R.string.dialog_choose_category);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleText);
        builder.setCancelable(true);
        // Reset on every call, so nothing left from an earlier dialog is compared.
        mCurrentListPosition = 0;
        mSlectedlistId = keys[0];
        // The current list is found by name, that is by value, not by key. If no name matches,
        // position 0 is preselected, and OK without a choice changes nothing.
        for (int j = 0; j < values.length; j++) {
            if (TextUtils.equals(mContextItem.list, values[j])) {
                 mCurrentListPosition = j;
                 mSlectedlistId = keys[j];
                 break;
            }
        }
        builder.setSingleChoiceItems(values, mCurrentListPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A tap only records the chosen id. mCurrentListPosition keeps the original index,
                // so OK can compare against it.
                mSlectedlistId = keys[which];
            }
        });

        // Set up the buttons
        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DEBUG) Log.d(TAG, "onClick");
                        if (DEBUG) Log.d(TAG, "mCurrentListPosition="+mCurrentListPosition);
                        if (DEBUG) Log.d(TAG, "current id="+values[mCurrentListPosition]);
                        if(DEBUG) Log.d(TAG, "mSlectedlistId id="+mSlectedlistId);
                        // The task is updated only when the chosen id differs from its original
                        // list. For example, a task in position 1 moved to position 2 writes
                        // keys[2] into its "listid".
                        if (!keys[mCurrentListPosition].equals(mSlectedlistId)) {
                            ContentValues cv = new ContentValues();
                            cv.put("listid", mSlectedlistId);
                            // No callback is given, so nothing reloads or notifies here after the
                            // update.
                            new ASyncDbHelper(getActivity(), null).doUpdateTask(mContextItem.taskid, cv);
                            // Searches keys for the chosen id to find the list name for the toast.
                            // It falls back to index 0 when nothing matches.
                            int selectedIndex = 0;
                            for( int i=0; i<keys.length; i++){
                                if( TextUtils.equals(keys[i], mSlectedlistId)){
                                      selectedIndex = i;
                                      break;
                                }
                            }
                            String TASK_LIST = values[selectedIndex];
                            Toast.makeText(getActivity(), getActivity().getString(R.string.moved_to_other_task_list_message, TASK_LIST), Toast.LENGTH_SHORT).show();
                        }
                   }
                });
        AlertDialog listDialog = builder.create();
        // A touch outside does not close the dialog, but Back does, since the dialog stays
        // cancelable.
        listDialog.setCanceledOnTouchOutside(false);
        listDialog.show();
    }
    /**
     * Shows a toast and returns false for blank input. Otherwise it starts an async insert and
     * returns true at once, before the insert has finished. Clearing the field, hiding the
     * keyboard and redrawing the list happen later, in onEnd.
     */
    private boolean quickInput() {
        boolean added = false;
        String title = mAutotext.getText().toString();
        if( title == null || title.trim().equals("")) {
            if (mTaskInputToast == null) {
                mTaskInputToast =  Toast.makeText(getActivity(), getResources().getString(R.string.toast_input_task),Toast.LENGTH_SHORT);
            } else {
                mTaskInputToast.setText(R.string.toast_input_task);
            }
            mTaskInputToast.show();
            return added;
        }
        TaskModel insert = TaskModel.getSimpleModel(title, mMainActivity.getApplicationContext(), false);
        new ASyncDbHelper(mMainActivity.getApplicationContext(),new ASyncDbHelper.onDbHelperCb() {
            @Override
            public void onStart() {
            }
            @Override
            public void onEnd() {
                try {
                    Toast.makeText(getActivity(), getResources().getString(R.string.saved_task_message), Toast.LENGTH_SHORT).show();
                    mAutotext.setText("");
                    SoftKeyUtils.hideSoftKeyInput(getActivity(), mAutotext);
                    mMainListView.invalidateViews();
                } catch (Exception e) {
                     e.printStackTrace();
                }
            }
        }).doInsert(insert);
        added = true;
        return added;
    }
    /**
     * In quick mode the list and the empty view are both hidden and isEmpty is ignored. Otherwise
     * isEmpty chooses between list and empty view. The menu is always shown as the opposite of
     * isQuickMode.
     */
    public void setQuickInputMode(boolean isQuickMode, boolean isEmpty) {
        if (DEBUG) Log.d(TAG, "setQuickInputMode " + isQuickMode +" " + isEmpty);
        if (isQuickMode) {
            mMainListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            mInputDetailBtn.setVisibility(View.VISIBLE);
        } else {
            setEmptyViewVisibility(isEmpty);
            mInputDetailBtn.setVisibility(View.GONE);
        }
        mMainActivity.setMenuVisible(!isQuickMode);
        mIsInQuickTaskInput = isQuickMode;
    }

    public void setEmptyViewVisibility(boolean visible) {
        if (visible) {
            mEmptyView.setVisibility(View.VISIBLE);
            mMainListView.setVisibility(View.GONE);
        } else {
            mMainListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    public void initQuickTaskInput(){
        mAutotext.setText("");
        mAutotext.clearFocus();
    }

    public boolean getIsInQuickTaskInput(){
        return mIsInQuickTaskInput;
    }

    public void setIsInQuickTaskInput(boolean isInQuickTaskInput){
        mIsInQuickTaskInput = isInQuickTaskInput;
    }

    /**
     * Returns false only while the empty view is visible. During quick input both views are
     * hidden, so it returns true.
     */
    public boolean isTaskDeleteEnable(){
        if (mEmptyView.getVisibility() == View.VISIBLE) {
           if (DEBUG) Log.d(TAG, "isTaskDeleteEnable false");
           return false;
        }
        if (DEBUG) Log.d(TAG, "isTaskDeleteEnable true");
        return true;
    }

    public void showQuickTaskInputLayout(){
        mQuickTaskInputlayout.setVisibility(View.VISIBLE);
    }

    public void hideQuickTaskInputLayout(){
        mQuickTaskInputlayout.setVisibility(View.GONE);
    }

    public List<TaskModel> getSharedTaskModelList(){
        return mSharedTaskModelList;
    }

    /**
     * Rotation values other than the four Surface constants leave the text unchanged.
     */
    public void setEmptyMessage2(int orientation) {
        if (orientation == android.view.Surface.ROTATION_0 || orientation == android.view.Surface.ROTATION_180) {
            mEmptyMessage2.setText(R.string.empty_msg2);
        } else if (orientation == android.view.Surface.ROTATION_90 || orientation == android.view.Surface.ROTATION_270) {
            mEmptyMessage2.setText(R.string.empty_msg2_land);
        }
    }

    /**
     * A drop does not reorder rows. It rewrites fields of the dragged task to match the category
     * header above the target row, and only when that header differs from the dragged row's own
     * header.
     */
    @Override
    public void drop(int from, int to) {
        // Today is the local date at 00:00 UTC, as the list's sections count it.
        Time mToday = new Time();
        long currentTime = System.currentTimeMillis();
        mToday.set(currentTime);
        mToday.hour = 0;
        mToday.minute = 0;
        mToday.second = 0;
        mToday.timezone = Time.TIMEZONE_UTC;
        // normalize(true) ignores daylight saving and returns epoch milliseconds. Tomorrow, the
        // day after and yesterday are then exact offsets of 86,400,000 ms from it.
        long todayMillis = mToday.normalize(true);
        long tomorrowMillis = todayMillis + DateUtils.DAY_IN_MILLIS;
        long nextdayMillis = todayMillis + 2*DateUtils.DAY_IN_MILLIS;
        long predayMillis = todayMillis - DateUtils.DAY_IN_MILLIS;
        MainListAdapter.ItemInfo fromItem = (MainListAdapter.ItemInfo)mMainListView.getMainListAdater().getItem(from);
        // Looks up the category header row for the target position first, then for the source
        // position, and compares the two headers by labelType.
        int categoryPosition = mMainListView.getMainListAdater().findFocusCategoryForChangeOrder(to);
        MainListAdapter.ItemInfo toItem = (MainListAdapter.ItemInfo)mMainListView.getMainListAdater().getItem(categoryPosition);
        categoryPosition = mMainListView.getMainListAdater().findFocusCategoryForChangeOrder(from);
        MainListAdapter.ItemInfo temp = (MainListAdapter.ItemInfo)mMainListView.getMainListAdater().getItem(categoryPosition);
        if (temp.labelType != toItem.labelType) {
            ContentValues cv = new ContentValues();
            // A completed task leaving its category is first reset to not completed. If the target
            // label means completed, the later puts on the same keys overwrite the reset.
            if (fromItem.completed) {
                cv.put("completed", 0);
                cv.put("status", "needsAction");
            }
            switch (PreferenceUtils.getMainListViewType(getActivity().getApplicationContext())) {
            case 1:
                // In view type 1, label 12 sets priority 1, label 11 sets priority 0, and label 13
                // marks the task completed now.
                if (toItem.labelType == 12) {
                    cv.put("priority", 1);
                } else if (toItem.labelType == 11) {
                    cv.put("priority", 0);
                } else if (toItem.labelType == 13) {
                    cv.put("completed", currentTime);
                    cv.put("status", "completed");
                }
                break;
            case 2:
                // In view type 2, labels 0 to 3 set the due time to today, tomorrow, the day after
                // tomorrow or yesterday, as UTC midnights, and label 4 marks the task completed.
                // Every such drop also sets alarmstate to 2.
                if (toItem.labelType == 0) {
                    cv.put("due", todayMillis);
                }else if (toItem.labelType == 1) {
                    cv.put("due", tomorrowMillis);
                }else if (toItem.labelType == 2) {
                    cv.put("due", nextdayMillis);
                }else if (toItem.labelType == 3) {
                    cv.put("due", predayMillis);
                }else if (toItem.labelType == 4) {
                    cv.put("completed", currentTime);
                    cv.put("status", "completed");
                }
                cv.put("alarmstate", 2);
                break;
            }
            // Both callbacks are empty, so this fragment does not refresh the list after the
            // update.
            new ASyncDbHelper(getActivity().getApplicationContext(), new ASyncDbHelper.onDbHelperCb() {
                @Override
                public void onStart() {}
                @Override
                public void onEnd() {}
            }).doUpdateTask(fromItem.taskid, cv);
        }
    }
    @Override
    public void drag(int from, int to) {
    }

    /**
     * Change-order mode unregisters the context menu so long presses go to dragging. Turning the
     * mode off registers it again. The static flag is what onLoadFinished reads.
     */
    public void setListViewChangeOrderMode(boolean mode){
        mMainListView.setIsChangeOrderMode(mode);
        if(mode){
            mIsChangeOrderMode = true;
            unregisterForContextMenu(mMainListView);
        } else {
            mIsChangeOrderMode = false;
            registerForContextMenu(mMainListView);
        }
    }

    public boolean isChangeOrderMode() {
        return mIsChangeOrderMode;
    }
}

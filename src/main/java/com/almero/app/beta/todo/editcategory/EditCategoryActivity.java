/*
 * Hosts an EditCategoryFragment in the editcategory_pane container and registers it with the
 * Controller's event handlers under that pane id. A DBChanged observer for the Lists content URI
 * is registered in onResume and unregistered in onPause. A sync starts from the sync action item
 * or from a successful authentication result. While it runs, the callback keeps the observer
 * unregistered, and on end or cancel it registers the observer again and sends event 4 through the
 * Controller. onDestroy deregisters the pane handler and passes this activity to removeInstance on
 * Controller and DBChanged.
 */
package com.almero.app.beta.todo.editcategory;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.almero.app.beta.todo.AuthenticationUtils;
import com.almero.app.beta.todo.Controller;
import com.almero.app.beta.todo.DBChanged;
import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TaskUtils;
import com.almero.provider.beta.todo.SkyToDo;

public class EditCategoryActivity extends Activity {

    public EditCategoryFragment fragment;
    private Controller mController;
    private DBChanged mDbChanged;

    private static final int HANDLER_EDITCATEGORY_ACTIVITY_KEY = 2;

    public AuthenticationUtils mAuthUtils;
    public AuthenticationUtils.OnSyncUtilCb mSyncCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // DB Setup Check
        if(!TaskUtils.getInstance().isExistTaskList(getApplicationContext()))
            TaskUtils.getInstance().makeDefalutTaskList(getApplicationContext());


        ActionBar acb = getActionBar();
        // Passing DISPLAY_HOME_AS_UP as both value and mask changes only that bit and leaves the
        // other action bar options as they were; the up arrow then arrives in
        // onOptionsItemSelected as android.R.id.home.
        acb.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        setContentView(R.layout.edit_category);

        mController = Controller.getInstance();
        // The same DBChanged object is toggled by the lifecycle methods and by the sync callback,
        // so every register call here has an unregister paired with it.
        mDbChanged = DBChanged.getInstance(this, SkyToDo.Lists.CONTENT_URI);

        // onStart unregisters the observer. onEnd and onCancel both register it again and send
        // event 4. onError does nothing.
        mSyncCallback = new AuthenticationUtils.OnSyncUtilCb() {
            @Override
            public void onStart() {
                mDbChanged.unregister(EditCategoryActivity.this);
            }

            @Override
            public void onEnd() {
                mDbChanged.register(EditCategoryActivity.this);
                Controller.getInstance().sendEvent(EditCategoryActivity.this, 4L);
            }

            @Override
            public void onCancel() {
                mDbChanged.register(EditCategoryActivity.this);
                Controller.getInstance().sendEvent(EditCategoryActivity.this, 4L);
            }

            @Override
            public void onError() {
            }
        };

        mAuthUtils = new AuthenticationUtils(this,true);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        fragment = new EditCategoryFragment();
        ft.replace(R.id.editcategory_pane, fragment);
        ft.commit();
        // The handler is keyed by the pane id, and onDestroy deregisters it with the same id, so
        // both places must use the same key.
        mController.registerEventHandler(R.id.editcategory_pane, fragment);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:
            this.finish();
            return true;
        // Runs the same doSync(0L, callback) call that onActivityResult makes after authentication
        // succeeds.
        case R.id.action_synctask:
            startSync();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the register call in onResume, so a paused activity does not observe list
        // changes unless a sync callback registers it again.
        mDbChanged.unregister(EditCategoryActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mDbChanged.register(EditCategoryActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The handler is deregistered before the singletons tied to this activity are removed,
        // because mController still refers to the instance being released.
        mController.deregisterEventHandler(R.id.editcategory_pane);
        Controller.removeInstance(this);
        DBChanged.removeInstance(this);
    }

    public void startSync() {
        mAuthUtils.doSync(0L, mSyncCallback);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
        // Only REQUEST_AUTHENTICATE with RESULT_OK starts a sync. Other codes and results are
        // ignored.
        case AuthenticationUtils.REQUEST_AUTHENTICATE:
            if(resultCode == RESULT_OK){
                mAuthUtils.doSync(0L, mSyncCallback);
            }
            break;
        }
    }

    public EditCategoryFragment getFragment(){
        return fragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Swallow the menu key while the list is in delete mode
        if (keyCode == KeyEvent.KEYCODE_MENU &&
                fragment.getListView().getAdapter().getDeleteMode()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


} // end class EditCategoryActivity

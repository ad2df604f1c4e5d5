package com.almero.app.beta.todo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;
import com.almero.app.beta.todo.settings.PreferenceUtils;

/**
 * Syncs with a Google account of the device: picks the account (or asks to add one), gets its
 * auth token for the Tasks scope from Android's AccountManager, stores the account as "accountName"
 * and "defaultlistaccounttype" and the token as "authToken", starts SyncTaskService and reports
 * the sync's broadcasts to an OnSyncUtilCb.
 */
public class AuthenticationUtils {

    /** Request code of Android's grant-access screen; a RESULT_OK there should call doSync again. */
    public static final int REQUEST_AUTHENTICATE = 1234;
    private static final String AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/tasks";

    private final Activity mActivity;
    private final boolean mShowProgress;
    private final GoogleAccountManager mAccountManager;
    /** Set while a sync started here runs. */
    private SyncReceiver mSyncReceiver;

    public interface OnSyncUtilCb {
        void onStart();

        void onEnd();

        void onCancel();

        void onError();
    }

    /**
     * With showProgress a progress dialog is shown while the sync runs.
     */
    public AuthenticationUtils(Activity activity, boolean showProgress) {
        mActivity = activity;
        mShowProgress = showProgress;
        mAccountManager = new GoogleAccountManager(activity);
    }

    /**
     * Starts a sync after delayMillis with the stored Google account, the only one, or the one
     * the user picks. With no Google account on the device it offers to add one and syncs
     * nothing; while a sync started here runs, it only says so.
     */
    public void doSync(long delayMillis, final OnSyncUtilCb callback) {
        if (mSyncReceiver != null) {
            Toast.makeText(mActivity, R.string.sync_ingerror_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                chooseAccount(callback);
            }
        }, delayMillis);
    }

    private void chooseAccount(final OnSyncUtilCb callback) {
        final Account[] accounts = mAccountManager.getAccounts();
        Account stored = mAccountManager.getAccountByName(
                PreferenceUtils.getSharedPreferences(mActivity).getString("accountName", null));
        if (accounts.length == 0) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.add_an_account)
                    .setMessage(R.string.create_an_account_desc)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mAccountManager.getAccountManager().addAccount(GoogleAccountManager.ACCOUNT_TYPE,
                                    AUTH_TOKEN_TYPE, null, null, mActivity, null, null);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (stored != null || accounts.length == 1) {
            getToken(stored != null ? stored : accounts[0], callback);
        } else {
            String[] names = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                names[i] = accounts[i].name;
            }
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.choose_an_account)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getToken(accounts[which], callback);
                        }
                    })
                    .show();
        }
    }

    private void getToken(final Account account, final OnSyncUtilCb callback) {
        mAccountManager.getAccountManager().getAuthToken(account, AUTH_TOKEN_TYPE, null, true,
                new AccountManagerCallback<Bundle>() {
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            Bundle result = future.getResult();
                            Intent grantAccess = result.getParcelable(AccountManager.KEY_INTENT);
                            String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                            if (grantAccess != null) {
                                mActivity.startActivityForResult(grantAccess, REQUEST_AUTHENTICATE);
                            } else if (!TextUtils.isEmpty(token)) {
                                startSync(account, token, callback);
                            } else {
                                tokenError(callback);
                            }
                        } catch (OperationCanceledException e) {
                            callback.onCancel();
                        } catch (Exception e) {
                            tokenError(callback);
                        }
                    }
                }, null);
    }

    private void tokenError(OnSyncUtilCb callback) {
        Toast.makeText(mActivity, R.string.sync_tokenerror_toast, Toast.LENGTH_SHORT).show();
        callback.onError();
    }

    private void startSync(Account account, String token, final OnSyncUtilCb callback) {
        PreferenceUtils.setPreferences(mActivity, "accountName", account.name);
        PreferenceUtils.setPreferences(mActivity, "defaultlistaccounttype", account.type);
        PreferenceUtils.setPreferences(mActivity, "authToken", token);
        final ProgressDialog progress = mShowProgress
                ? ProgressDialog.show(mActivity, mActivity.getString(R.string.sync_tasks_from_account),
                        mActivity.getString(R.string.sync_tasks_wait), true)
                : null;
        // Registered until the sync ends or is cancelled; a token error comes before the end.
        mSyncReceiver = new SyncReceiver(mActivity, new SyncReceiver.SyncReceiverListener() {
            public void syncStart() {
                callback.onStart();
            }

            public void syncEnd() {
                finish();
                callback.onEnd();
            }

            public void syncTokenError() {
                callback.onError();
            }

            public void syncCanceled() {
                finish();
                callback.onCancel();
            }

            private void finish() {
                mSyncReceiver.unRegisterReceiver();
                mSyncReceiver = null;
                if (progress != null) progress.dismiss();
            }
        });
        mSyncReceiver.registerReceiver();
        mActivity.startService(new Intent(SyncTaskService.ACTION_SYNCTASKSERVICE).setPackage(mActivity.getPackageName()));
    }
}

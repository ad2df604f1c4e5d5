/*
 * Stand-in for the Google API client's Android helper GoogleAccountManager, which no registry
 * serves at this package. It only narrows Android's AccountManager to Google accounts
 * (account type "com.google"); the members here are the ones the app uses.
 */
package com.google.api.client.googleapis.extensions.android2.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class GoogleAccountManager {

    /** Account type of Google accounts on Android. */
    public static final String ACCOUNT_TYPE = "com.google";

    private final AccountManager manager;

    public GoogleAccountManager(Context context) {
        this.manager = AccountManager.get(context);
    }

    /** The Android account manager this one hands on to. */
    public AccountManager getAccountManager() {
        return manager;
    }

    /** All Google accounts on the device. */
    public Account[] getAccounts() {
        return manager.getAccountsByType(ACCOUNT_TYPE);
    }

    /** The Google account with this name, or null if there is none (or the name is null). */
    public Account getAccountByName(String accountName) {
        if (accountName == null) {
            return null;
        }
        Account[] accounts = getAccounts();
        for (int i = 0; i < accounts.length; i++) {
            if (accountName.equals(accounts[i].name)) {
                return accounts[i];
            }
        }
        return null;
    }
}

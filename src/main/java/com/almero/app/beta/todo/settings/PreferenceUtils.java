package com.almero.app.beta.todo.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Every caller reads and writes the app's one default preferences file, the same file the
 * settings screens write, whatever Context it passes.
 */
public class PreferenceUtils {

    private static final String KEY_MAIN_LIST_VIEW_TYPE = "mainlistviewtype";

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getSharedPreference(Context context, String key, String defValue) {
        return getSharedPreferences(context).getString(key, defValue);
    }

    /**
     * A null value removes the key, so readers get their own default again.
     */
    public static void setPreferences(Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void setPreferences(Context context, String key, boolean value) {
        getSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void removePreferences(Context context, String key) {
        getSharedPreferences(context).edit().remove(key).apply();
    }

    /**
     * 1 groups the main list by priority, 2 (the default) by date.
     */
    public static int getMainListViewType(Context context) {
        return getSharedPreferences(context).getInt(KEY_MAIN_LIST_VIEW_TYPE, 2);
    }

    public static void setMainListViewType(Context context, int viewType) {
        getSharedPreferences(context).edit().putInt(KEY_MAIN_LIST_VIEW_TYPE, viewType).apply();
    }
}

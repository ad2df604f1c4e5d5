/*
 * Stores each widget's chosen list id in a private preferences file, keyed by the widget id as a
 * string. The preferences object is fetched on first use and kept in a static field for later
 * calls.
 */
package com.almero.app.beta.todo.widget;

import android.content.Context;
import android.content.SharedPreferences;

public class SkyToDoAppWidgetUtils {

	private static SharedPreferences mListIdsPreference;
	private static String preferenceName = "list_id_preference";
	
	public static void setListIdSharedPreference(int appWidgetID, String listId, Context mContext) {
		if (mListIdsPreference == null) {
			mListIdsPreference = mContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = mListIdsPreference.edit();
		editor.putString(String.valueOf(appWidgetID), listId);
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	public static String getListIdSharedPreference(int appWidgetID, Context mContext) {
		if (mListIdsPreference == null) {
			mListIdsPreference = mContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		}
		// Null when no list has been stored for this widget; the receiver treats that as all
		// tasks.
		String value = mListIdsPreference.getString(String.valueOf(appWidgetID), null);
		return (value !=null ? value : null);
	}
}

package com.almero.app.beta.todo.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.almero.app.beta.todo.R;

/**
 * The display settings the lists read ("preferences_viewtype": list name or memo under a task;
 * "preferences_duetype": D-day or date) and the way to the smart-alarm settings.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.general_preferences);
    }
}

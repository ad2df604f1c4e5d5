/*
 * Shows and edits the smart-alarm settings: two list choices and a start time picked in a time
 * dialog. The list preferences hold strings, but the alarm code reads ints. So onCreate copies the
 * stored ints into the lists, and onPreferenceChange writes each new choice back as an int under
 * the other key. Every change ends in updateSummaries, which puts the chosen entry, and the
 * formatted start time or a not-set text, under each item.
 */
package com.almero.app.beta.todo.settings;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.widget.TimePicker;

import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.alarm.AlarmNotification;
import com.almero.app.beta.todo.alarm.SmartAlarmNotification;

/**
 * The smart-alarm settings, kept in PreferenceUtils' file under the keys and types the alarm code
 * reads: "preferences_use_smart_alarm" (boolean), "smartalarmtime" (long, the start), and the
 * choices "preference_smartalarm_period" (0-5) and "preference_smartalarm_bellsoune" as ints.
 * Opened from the smart alarm's notification, it also takes that notification away.
 */
public class SmartAlarmActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private ListPreference mPeriod;
    private ListPreference mBellSound;
    private Preference mStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.smart_alarm_preferences);
        // Only an intent carrying the notification's finish action cancels the notification; an
        // intent with any other action leaves it in place.
        if (SmartAlarmNotification.SMARTALARM_FINISH_ACTION_FOR_SETTING.equals(getIntent().getAction())) {
            AlarmNotification.getInstance(this).cancel(SmartAlarmNotification.SMARTALARMNOTIID);
        }
        SharedPreferences prefs = PreferenceUtils.getSharedPreferences(this);
        mPeriod = (ListPreference) findPreference("smartalarm_period");
        // The stored int becomes the list's string value, so a stored 3 selects the entry whose
        // value is "3"; with nothing stored, entry "0" is selected.
        mPeriod.setValue(String.valueOf(prefs.getInt("preference_smartalarm_period", 0)));
        mPeriod.setOnPreferenceChangeListener(this);
        mBellSound = (ListPreference) findPreference("smartalarm_bellsound");
        mBellSound.setValue(String.valueOf(prefs.getInt("preference_smartalarm_bellsoune", 0)));
        mBellSound.setOnPreferenceChangeListener(this);
        mStartTime = findPreference("smartalarm_starttime");
        mStartTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                chooseStartTime();
                return true;
            }
        });
        updateSummaries();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the two lists get this listener, so any preference other than mPeriod is the
        // bell-sound list. The string value is parsed to an int: choosing "2" stores 2.
        String key = preference == mPeriod ? "preference_smartalarm_period" : "preference_smartalarm_bellsoune";
        PreferenceUtils.getSharedPreferences(this).edit().putInt(key, Integer.parseInt((String) newValue)).apply();
        ((ListPreference) preference).setValue((String) newValue);
        updateSummaries();
        // Returning false stops the preference from applying newValue itself, since that value was
        // already set above, after the int was stored.
        return false;
    }

    private void chooseStartTime() {
        final Time start = new Time();
        // With no start saved yet, the dialog opens at the current hour and minute.
        start.set(PreferenceUtils.getSharedPreferences(this).getLong("smartalarmtime", System.currentTimeMillis()));
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The start is today at the chosen time; the alarm moves it onto its period.
                Time chosen = new Time();
                chosen.setToNow();
                // Seconds are zeroed, so picking 7:30 stores today at 07:30:00 local time.
                // normalize(true) returns that moment in milliseconds.
                chosen.set(0, minute, hourOfDay, chosen.monthDay, chosen.month, chosen.year);
                PreferenceUtils.getSharedPreferences(SmartAlarmActivity.this).edit()
                        .putLong("smartalarmtime", chosen.normalize(true)).apply();
                updateSummaries();
            }
        }, start.hour, start.minute, DateFormat.is24HourFormat(this)).show();
    }

    private void updateSummaries() {
        mPeriod.setSummary(mPeriod.getEntry());
        mBellSound.setSummary(mBellSound.getEntry());
        SharedPreferences prefs = PreferenceUtils.getSharedPreferences(this);
        // Without the contains check, a missing start would show the time of millisecond 0 instead
        // of the not-set text.
        mStartTime.setSummary(prefs.contains("smartalarmtime")
                ? DateUtils.formatDateTime(this, prefs.getLong("smartalarmtime", 0), DateUtils.FORMAT_SHOW_TIME)
                : getString(R.string.preferences_smartalarm_notset));
    }
}

/*
 * Base for settings screens on the app's default preferences, with helpers that enable or remove
 * preferences by key and skip keys the screen lacks.
 */
package com.torvodex.latin.settings;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * A settings screen on the app's preferences; onSharedPreferenceChanged is called while the
 * screen is resumed.
 */
public abstract class PreferenceBaseFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    public SharedPreferences getSharedPreferences() {
        return getPreferenceManager().getSharedPreferences();
    }

    public void setPreferenceEnabled(String key, boolean enabled) {
        final Preference pref = findPreference(key);
        if (pref != null) {
            pref.setEnabled(enabled);
        }
    }

    /**
     * Only a direct child of the screen is removed; one inside a category stays.
     */
    public void removePreference(String key) {
        final Preference pref = findPreference(key);
        if (pref != null) {
            getPreferenceScreen().removePreference(pref);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause pairs the two, so a paused screen receives
        // no changes; unregistering comes before super.onPause.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Does nothing; subclasses override it to react to a key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    }
}

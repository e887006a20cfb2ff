package com.torvodex.latin.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceFragment;

// SKELETON: the settings helper fills this in.
public abstract class PreferenceBaseFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    public SharedPreferences getSharedPreferences() { return getPreferenceManager().getSharedPreferences(); }
    public void setPreferenceEnabled(String key, boolean enabled) { }
    public void removePreference(String key) { }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) { }
}

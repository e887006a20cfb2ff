package com.torvodex.latin.settings;

import android.preference.Preference;

// SKELETON: the settings helper fills this in.
public final class CustomInputStyleSettingsFragment extends PreferenceBaseFragment {
    public static void updateCustomInputStylesSummary(Preference pref) { }
}

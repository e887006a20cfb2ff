package com.torvodex.latin.settings;

import android.preference.Preference;

// SKELETON: the settings helper fills this in.
public final class ThemeSettingsFragment extends PreferenceBaseFragment {
    public static void updateKeyboardThemeSummary(Preference pref) { }
}

package com.torvodex.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// SKELETON: the settings helper fills this in.
public final class KeyboardSettingsLoader {
    public final int themeId;

    private KeyboardSettingsLoader(int themeId) {
        this.themeId = themeId;
    }

    public static KeyboardSettingsLoader fromPreferences(SharedPreferences prefs) {
        return new KeyboardSettingsLoader(prefs.getInt("pref_keyboard_theme", 1));
    }

    public static KeyboardSettingsLoader fromContext(Context context) {
        return fromPreferences(PreferenceManager.getDefaultSharedPreferences(context));
    }
}

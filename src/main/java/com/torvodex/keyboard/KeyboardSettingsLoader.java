package com.torvodex.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

/**
 * The keyboard theme stored by the theme screen.
 */
public final class KeyboardSettingsLoader {
    public static final String PREF_KEYBOARD_THEME = "pref_keyboard_theme";

    /**
     * 1 light, 2 dark, 3 light without key borders, 4 dark without key borders; 5 (with key
     * borders) and 6 (without) are light by day and dark by night, following the system.
     */
    public final int themeId;

    private KeyboardSettingsLoader(int themeId) {
        this.themeId = themeId;
    }

    public static KeyboardSettingsLoader fromPreferences(SharedPreferences prefs) {
        // A missing preference reads as theme 1, light with borders.
        return new KeyboardSettingsLoader(prefs.getInt(PREF_KEYBOARD_THEME, 1));
    }

    /** Whether the keyboard is dark under the configuration; 5 and 6 follow its night. */
    public boolean isDark(Configuration configuration) {
        // Every theme from 5 up follows the configuration's night mode; 1 and 3 are never dark
        // here.
        return themeId == 2 || themeId == 4 || (themeId >= 5
                && (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    }

    public static KeyboardSettingsLoader fromContext(Context context) {
        return fromPreferences(PreferenceManager.getDefaultSharedPreferences(context));
    }
}

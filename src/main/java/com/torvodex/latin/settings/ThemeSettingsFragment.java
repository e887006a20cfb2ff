package com.torvodex.latin.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.BaseAdapter;

import com.torvodex.R;
import com.torvodex.keyboard.KeyboardSettingsLoader;

/**
 * The theme screen: light or dark (KeyboardImagePreference), key borders, following the
 * system's day and night. Together they make the one stored theme id (KeyboardSettingsLoader).
 */
public final class ThemeSettingsFragment extends PreferenceBaseFragment {
    private SwitchPreference borders;
    private SwitchPreference system;

    /**
     * The chosen theme's name.
     */
    public static void updateKeyboardThemeSummary(Preference pref) {
        final int themeId = KeyboardSettingsLoader.fromContext(pref.getContext()).themeId;
        // The names are in id order, so id 1 is index 0. An id outside 1..length throws.
        pref.setSummary(pref.getContext().getResources()
                .getStringArray(R.array.keyboard_theme_names)[themeId - 1]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_screen_theme);
        borders = (SwitchPreference) findPreference("theme_key_borders");
        system = (SwitchPreference) findPreference("theme_follow_system");
        // A choice of light or dark leaves following the system.
        KeyboardImagePreference.listener = (preference, value) ->
                storeTheme(value == 1, borders.isChecked(), false);
        // Only borders or following change; lightness is kept as the keyboard shows it now.
        borders.setOnPreferenceChangeListener((preference, value) -> {
            storeTheme(isDark(), (Boolean) value, system.isChecked());
            return true;
        });
        system.setOnPreferenceChangeListener((preference, value) -> {
            storeTheme(isDark(), borders.isChecked(), (Boolean) value);
            return true;
        });
        showTheme();
    }

    /**
     * Whether the keyboard is dark now; for the themes that follow the system, the night's.
     */
    private boolean isDark() {
        return KeyboardSettingsLoader.fromPreferences(getSharedPreferences())
                .isDark(getResources().getConfiguration());
    }

    /**
     * Ids: 1 light and 2 dark with borders, 3 and 4 the same without, 5 and 6 follow the system
     * with and without borders. Dark without borders gives 2 + 2 = 4.
     */
    private void storeTheme(boolean dark, boolean withBorders, boolean followSystem) {
        final int themeId = followSystem ? (withBorders ? 5 : 6)
                : (dark ? 2 : 1) + (withBorders ? 0 : 2);
        getSharedPreferences().edit()
                .putInt(KeyboardSettingsLoader.PREF_KEYBOARD_THEME, themeId).apply();
    }

    /**
     * The switches and the images as the stored theme has them.
     */
    private void showTheme() {
        final int themeId = KeyboardSettingsLoader.fromPreferences(getSharedPreferences()).themeId;
        // The ids with borders, as storeTheme makes them: 1, 2 and 5.
        borders.setChecked(themeId == 1 || themeId == 2 || themeId == 5);
        system.setChecked(themeId >= 5);
        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // The listener is static; clearing it stops image choices from reaching a destroyed
        // fragment and lets that fragment be collected.
        KeyboardImagePreference.listener = null;
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Every stored key arrives here; only the theme key redraws, and a write from storeTheme
        // comes back this way too.
        if (KeyboardSettingsLoader.PREF_KEYBOARD_THEME.equals(key)) {
            showTheme();
        }
    }
}

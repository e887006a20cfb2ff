/*
 * Shows the appearance settings screen from XML and, on every resume, refreshes the custom input
 * styles and theme summaries through helpers on their own fragments.
 */
package com.torvodex.latin.settings;

import android.os.Bundle;
import android.preference.Preference;

import com.torvodex.R;

public final class AppearanceSettingsFragment extends PreferenceBaseFragment {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_screen_appearance);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing on resume picks up changes made on those sub-screens.
        final Preference customInputStylesPref = findPreference("custom_input_styles");
        CustomInputStyleSettingsFragment.updateCustomInputStylesSummary(customInputStylesPref);

        final Preference themePref = findPreference("screen_theme");
        ThemeSettingsFragment.updateKeyboardThemeSummary(themePref);
    }
}

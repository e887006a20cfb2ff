/*
 * Hosts every preference screen in one activity. The root screen is placed in the content area
 * once. Each preference that names a fragment class is instantiated with its extras and replaces
 * the current screen, and back returns to the previous one.
 */
package com.torvodex.latin.settings;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.torvodex.R;

/**
 * The settings: the root screen (Appearance, Advanced); an entry naming a fragment opens it in
 * its place, back returns.
 */
public class SettingsActivity extends Activity
        implements PreferenceFragment.OnPreferenceStartFragmentCallback {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation, the fragment manager restores the shown screen and back stack
        // itself. Replacing here would throw that screen away for a new root.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new RootFragment()).commit();
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        final Fragment fragment = Fragment.instantiate(this, pref.getFragment(), pref.getExtras());
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
                .addToBackStack(null).commit();
        return true;
    }

    public static final class RootFragment extends PreferenceBaseFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs);
        }
    }
}

package com.torvodex.latin.settings;

import android.app.Activity;

// SKELETON: the settings helper fills this in.
public class SettingsActivity extends Activity {
}

package com.torvodex.latin.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.torvodex.latin.SettingsLoadListener;

import java.util.Locale;

// SKELETON: the settings helper fills this in.
public final class PreferenceValues {
    private static final PreferenceValues INSTANCE = new PreferenceValues();
    private CurrentSettings current = new CurrentSettings();

    public static void init(Context context) { }
    public static PreferenceValues getInstance() { return INSTANCE; }
    public void load(Context context, Locale locale, SettingsLoadListener listener) { }
    public CurrentSettings current() { return current; }
    public void release() { }

    public static int getUiModeKey(Configuration configuration) { return configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK; }
    public static boolean isFullscreenSupported(Resources res) { return false; }
    public static boolean isSoundOn(SharedPreferences prefs, Resources res) { return false; }
    public static boolean isVibrateEnabled(SharedPreferences prefs, Resources res) { return false; }
    public static int readKeypressVibrationDuration(SharedPreferences prefs, Resources res) { return -1; }
    public static int readDefaultKeypressVibrationDuration(Resources res) { return 20; }
    public static float readKeypressSoundVolume(SharedPreferences prefs, Resources res) { return -1f; }
    public static float readDefaultKeypressSoundVolume(Resources res) { return 0.5f; }
    public static int readLongPressTimeout(SharedPreferences prefs, Resources res) { return 300; }
    public static int readDefaultLongPressTimeout(Resources res) { return 300; }
    public static float readKeyboardHeight(SharedPreferences prefs, float defaultValue) { return defaultValue; }
    public static int readKeyboardColor(SharedPreferences prefs, Context context) { return 0; }
    public static void removeKeyboardColor(SharedPreferences prefs) { }
    public static int resolveNavColor(Context appContext, Context context) { return 0; }
}

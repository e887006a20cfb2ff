/*
 * Reads the stored preferences into a fresh CurrentSettings for each load, falling back to
 * resource defaults, and keeps the last one for current(). init must run before load, because load
 * reads through the stored SharedPreferences. load keeps its context, locale and listener, so a
 * change to any preference repeats the same load and pushes the sound and vibration values into
 * FeedbackController. release ends that until the next load and leaves current() not loaded.
 */
package com.torvodex.latin.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.torvodex.R;
import com.torvodex.keyboard.KeyboardSettingsLoader;
import com.torvodex.latin.FeedbackController;
import com.torvodex.latin.SettingsLoadListener;

import java.util.Locale;

/**
 * The settings singleton: reads the stored preferences (the app's default SharedPreferences) into
 * CurrentSettings, and reads them again when one changes, so the next keyboard uses them. A
 * missing stored value means the resources' default.
 */
public final class PreferenceValues implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Keys of the stored values. Changing one leaves values already stored under the old key
     * unread, so the default applies.
     */
    static final String PREF_VIBRATE_ON = "vibrate_on";
    static final String PREF_SOUND_ON = "sound_on";
    static final String PREF_VIBRATION_DURATION = "pref_vibration_duration_settings";
    static final String PREF_SOUND_VOLUME = "pref_keypress_sound_volume";
    static final String PREF_LONGPRESS_TIMEOUT = "pref_key_longpress_timeout";
    static final String PREF_KEYBOARD_HEIGHT = "pref_keyboard_height";
    static final String PREF_KEYBOARD_COLOR = "pref_keyboard_color";
    static final String PREF_SHOW_NUMBER_ROW = "pref_show_number_row";
    static final String PREF_HIDE_SPECIAL_CHARS = "pref_hide_special_chars";
    static final String PREF_MATCHING_NAVBAR_COLOR = "pref_matching_navbar_color";

    private static final PreferenceValues INSTANCE = new PreferenceValues();
    /**
     * Replaced whole by each load and by release, never changed in place, so a CurrentSettings
     * already handed out stays as it was.
     */
    private CurrentSettings current = new CurrentSettings();
    private SharedPreferences prefs;
    // What the last load was made with, for the reload on a preference change.
    private Context context;
    private Locale locale;
    private SettingsLoadListener listener;

    private PreferenceValues() {
    }

    public static void init(Context context) {
        // Until release unregisters it, every change to any key reaches onSharedPreferenceChanged.
        INSTANCE.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        INSTANCE.prefs.registerOnSharedPreferenceChangeListener(INSTANCE);
    }

    public static PreferenceValues getInstance() {
        return INSTANCE;
    }

    public void load(Context context, Locale locale, SettingsLoadListener listener) {
        this.context = context;
        this.locale = locale;
        this.listener = listener;
        final Resources res = context.getResources();
        // Built apart and published only when complete at the end, so current() never returns one
        // half read.
        final CurrentSettings s = new CurrentSettings();
        s.uiModeKey = getUiModeKey(res.getConfiguration());
        s.navBarColored = prefs.getBoolean(PREF_MATCHING_NAVBAR_COLOR,
                res.getBoolean(R.bool.config_default_matching_navbar_color));
        s.locale = locale;
        s.soundOn = isSoundOn(prefs, res);
        s.keypressSoundVolume = readKeypressSoundVolume(prefs, res);
        s.vibrateOn = isVibrateEnabled(prefs, res);
        s.keypressVibrationDuration = readKeypressVibrationDuration(prefs, res);
        s.longPressTimeout = readLongPressTimeout(prefs, res);
        // The height has no resource default: without a stored positive scale it is 1.0, the
        // normal height.
        s.keyboardHeight = readKeyboardHeight(prefs, 1.0f);
        s.keyboardColor = readKeyboardColor(prefs, context);
        s.showNumberRow = prefs.getBoolean(PREF_SHOW_NUMBER_ROW,
                res.getBoolean(R.bool.config_default_show_number_row));
        s.hideSpecialChars = prefs.getBoolean(PREF_HIDE_SPECIAL_CHARS,
                res.getBoolean(R.bool.config_default_hide_special_chars));
        s.themeId = KeyboardSettingsLoader.fromPreferences(prefs).themeId;
        s.inputType = listener.editorInfo != null ? listener.editorInfo.inputType : 0;
        s.loaded = true;
        current = s;
    }

    public CurrentSettings current() {
        return current;
    }

    /**
     * Stops following preference changes; the settings read as not loaded until the next load.
     */
    public void release() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // Clearing context makes any change that still arrives do nothing until load sets it
        // again.
        context = null;
        current = new CurrentSettings();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Before the first load there is nothing to repeat, so a change is ignored.
        if (context == null) {
            return;
        }
        load(context, locale, listener);
        // Sound and vibration take the new values at once; the other settings reach the next
        // keyboard through current().
        FeedbackController.getInstance().applySettings(current);
    }

    public static int getUiModeKey(Configuration configuration) {
        // Only the night bits count, so matchesConfiguration ignores other uiMode changes such as
        // the UI type.
        return configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    public static boolean isFullscreenSupported(Resources res) {
        return res.getBoolean(R.bool.config_use_fullscreen_mode);
    }

    public static boolean isSoundOn(SharedPreferences prefs, Resources res) {
        return prefs.getBoolean(PREF_SOUND_ON, res.getBoolean(R.bool.config_default_sound_on));
    }

    public static boolean isVibrateEnabled(SharedPreferences prefs, Resources res) {
        return prefs.getBoolean(PREF_VIBRATE_ON, res.getBoolean(R.bool.config_default_vibrate_on));
    }

    public static int readKeypressVibrationDuration(SharedPreferences prefs, Resources res) {
        // -1 marks no stored value. Any stored value of 0 or more is kept, so 0 ms is a valid
        // choice; only a missing or negative value takes the resource default.
        final int ms = prefs.getInt(PREF_VIBRATION_DURATION, -1);
        return ms >= 0 ? ms : readDefaultKeypressVibrationDuration(res);
    }

    public static int readDefaultKeypressVibrationDuration(Resources res) {
        return res.getInteger(R.integer.config_default_keypress_vibration_duration);
    }

    public static float readKeypressSoundVolume(SharedPreferences prefs, Resources res) {
        final float volume = prefs.getFloat(PREF_SOUND_VOLUME, -1.0f);
        return volume >= 0 ? volume : readDefaultKeypressSoundVolume(res);
    }

    public static float readDefaultKeypressSoundVolume(Resources res) {
        // The resource holds a percentage: 50 gives 0.5.
        return res.getInteger(R.integer.config_default_keypress_sound_volume) / 100.0f;
    }

    public static int readLongPressTimeout(SharedPreferences prefs, Resources res) {
        final int ms = prefs.getInt(PREF_LONGPRESS_TIMEOUT, -1);
        return ms >= 0 ? ms : readDefaultLongPressTimeout(res);
    }

    public static int readDefaultLongPressTimeout(Resources res) {
        return res.getInteger(R.integer.config_default_longpress_timeout);
    }

    public static float readKeyboardHeight(SharedPreferences prefs, float defaultValue) {
        final float scale = prefs.getFloat(PREF_KEYBOARD_HEIGHT, -1.0f);
        // Unlike the other reads, 0 also falls back, since a scale must be positive.
        return scale > 0 ? scale : defaultValue;
    }

    /**
     * The chosen colour; without one, and always for the themes that follow the system (5 and 6,
     * which have no colour picker), the theme's background under the context's day/night.
     */
    public static int readKeyboardColor(SharedPreferences prefs, Context context) {
        final KeyboardSettingsLoader theme = KeyboardSettingsLoader.fromPreferences(prefs);
        // contains, not a sentinel, tells whether a colour was chosen, since any int is a valid
        // colour; the 0 default is never returned here.
        if (theme.themeId != 5 && theme.themeId != 6 && prefs.contains(PREF_KEYBOARD_COLOR)) {
            return prefs.getInt(PREF_KEYBOARD_COLOR, 0);
        }
        // The theme decides dark or light from the context's configuration, so the same stored
        // theme can give different colours in different contexts.
        return ContextCompat.getColor(context, theme.isDark(context.getResources().getConfiguration())
                ? R.color.background_dark : R.color.background_light);
    }

    public static void removeKeyboardColor(SharedPreferences prefs) {
        // apply writes in the background. The removal still notifies listeners, so a loaded
        // instance reloads its settings.
        prefs.edit().remove(PREF_KEYBOARD_COLOR).apply();
    }

    /**
     * The colour the input view shows (the keyboard's), for the navigation bar: the stored
     * preferences of the app, the day/night of the context the input view is shown in.
     */
    public static int resolveNavColor(Context appContext, Context context) {
        // Preferences come from the application context and day/night from the given one, so the
        // result follows the input view's configuration rather than the app's.
        return readKeyboardColor(PreferenceManager.getDefaultSharedPreferences(appContext), context);
    }
}

package com.torvodex.latin.settings;

import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.EditorInfo;

import java.util.Locale;

/**
 * The settings one keyboard is made with: read by PreferenceValues.load from the stored
 * preferences, the resources' defaults, the locale and the editor.
 */
public final class CurrentSettings {
    /** Configuration.uiMode's night bits the settings were read under (PreferenceValues.getUiModeKey). */
    public int uiModeKey;
    /** The navigation bar takes the input view's colour while the keyboard shows. */
    public boolean navBarColored;
    /**
     * Used until load sets the editor's locale.
     */
    public Locale locale = Locale.US;
    public boolean soundOn;
    /** 0..1 */
    public float keypressSoundVolume;
    public boolean vibrateOn;
    /** Milliseconds. */
    public int keypressVibrationDuration;
    /** Milliseconds. */
    public int longPressTimeout = 300;
    /** Scale of the keyboard's normal height. */
    public float keyboardHeight = 1.0f;
    /** The keyboard's background: the one chosen, else the theme's. */
    public int keyboardColor;
    public boolean showNumberRow;
    public boolean hideSpecialChars;
    /** KeyboardSettingsLoader.themeId */
    public int themeId = 1;
    /** The input type of the editor the settings were loaded for. */
    public int inputType;
    /**
     * Package-private, so only PreferenceValues.load sets it.
     */
    boolean loaded;

    /**
     * False until settings are loaded and after they are released.
     */
    public boolean isEnabled() {
        return loaded;
    }

    public boolean isSameInputType(EditorInfo editorInfo) {
        // No editor never matches.
        return editorInfo != null && editorInfo.inputType == inputType;
    }

    public boolean matchesConfiguration(Configuration configuration) {
        // Compared by night bits only, so other configuration changes keep the settings.
        return uiModeKey == PreferenceValues.getUiModeKey(configuration);
    }

    /**
     * Without a touchable region for the keyboard, only the visible part of the window takes
     * touches, so the app around and under a hidden keyboard stays usable.
     */
    public static void applyInsets(InputMethodService.Insets insets) {
        // A region set earlier is kept; any other value becomes VISIBLE.
        if (insets.touchableInsets != InputMethodService.Insets.TOUCHABLE_INSETS_REGION) {
            insets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_VISIBLE;
        }
    }
}

package com.torvodex.latin.settings;

import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.EditorInfo;

import java.util.Locale;

// SKELETON: the settings helper fills this in. Field names are the contract the keyboard reads.
public final class CurrentSettings {
    public int uiModeKey;
    public boolean navBarColored;
    public Locale locale = Locale.US;
    public boolean soundOn;
    public float keypressSoundVolume;
    public boolean vibrateOn;
    public int keypressVibrationDuration;
    public int longPressTimeout = 300;
    public float keyboardHeight = 1.0f;
    public int keyboardColor;
    public boolean showNumberRow;
    public boolean hideSpecialChars;
    public int themeId = 1;
    public int inputType;

    public boolean isEnabled() { return true; }
    public boolean isSameInputType(EditorInfo editorInfo) { return false; }
    public boolean matchesConfiguration(Configuration configuration) { return true; }
    public static void applyInsets(InputMethodService.Insets insets) { }
}

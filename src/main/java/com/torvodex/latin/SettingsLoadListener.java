package com.torvodex.latin;

import android.view.inputmethod.EditorInfo;

/**
 * What PreferenceValues.load keeps of the editor the settings are loaded for.
 */
public final class SettingsLoadListener {
    public final EditorInfo editorInfo;
    public final boolean fullscreen;

    /**
     * editorInfo may be null; load then records input type 0.
     */
    public SettingsLoadListener(EditorInfo editorInfo, boolean fullscreen) {
        this.editorInfo = editorInfo;
        this.fullscreen = fullscreen;
    }
}

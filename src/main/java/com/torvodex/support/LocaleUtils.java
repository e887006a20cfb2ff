package com.torvodex.support;

import android.os.LocaleList;
import android.view.inputmethod.EditorInfo;

import java.util.Locale;

public final class LocaleUtils {
    private LocaleUtils() {
    }

    /**
     * The first locale the editor hints at, or null when it names none.
     */
    public static Locale fromEditorInfo(EditorInfo editorInfo) {
        if (editorInfo == null) {
            return null;
        }
        final LocaleList locales = editorInfo.hintLocales;
        // LocaleList is in preference order; an empty list counts as no hint.
        return locales == null || locales.isEmpty() ? null : locales.get(0);
    }
}

package com.torvodex.keyboard;

import android.view.inputmethod.EditorInfo;

// SKELETON: the keyboard helper fills this in.
public final class EditorInfoUtils {
    public static boolean isSame(EditorInfo a, EditorInfo b) {
        return a == b;
    }
}

package com.torvodex.keyboard;

import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

public final class EditorInfoUtils {
    private EditorInfoUtils() {
    }

    /**
     * True when both describe the same field in the same state: same app, field, type, options
     * and initial selection.
     */
    public static boolean isSame(EditorInfo a, EditorInfo b) {
        // Two nulls count as the same; a null never matches a non-null.
        if (a == null || b == null) {
            return a == b;
        }
        // The initial selection is compared too, so the same field reopened with the cursor
        // elsewhere counts as different.
        return a.inputType == b.inputType && a.imeOptions == b.imeOptions && a.fieldId == b.fieldId
                && a.initialSelStart == b.initialSelStart && a.initialSelEnd == b.initialSelEnd
                && TextUtils.equals(a.packageName, b.packageName);
    }
}

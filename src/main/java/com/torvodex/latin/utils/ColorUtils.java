package com.torvodex.latin.utils;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * True when dark icons read better on the colour than light ones (perceived brightness).
     */
    public static boolean isLight(int color) {
        // The weights sum to 1000, so brightness stays 0..255. Pure red gives 76 and is not light.
        final int brightness = (Color.red(color) * 299 + Color.green(color) * 587
                + Color.blue(color) * 114) / 1000;
        return brightness >= 128;
    }
}

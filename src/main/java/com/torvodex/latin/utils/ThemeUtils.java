package com.torvodex.latin.utils;

import android.content.Context;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * A context with the dialog theme, for dialogs shown from the service.
     */
    public static Context themed(Context context) {
        // A service context carries no activity theme, so dialogs shown from it need one supplied.
        return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }
}

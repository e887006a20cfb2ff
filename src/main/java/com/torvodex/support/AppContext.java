package com.torvodex.support;

import android.content.Context;

public final class AppContext {
    private AppContext() {
    }

    /**
     * The application context, or the given one when it has none yet.
     */
    public static Context get(Context context) {
        // The application context lives as long as the process, so holding it keeps no activity
        // alive.
        final Context app = context.getApplicationContext();
        return app != null ? app : context;
    }
}

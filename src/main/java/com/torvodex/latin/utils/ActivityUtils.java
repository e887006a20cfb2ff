package com.torvodex.latin.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityUtils {
    private ActivityUtils() {
    }

    /**
     * The label resource the manifest gives the activity, or the application's label when the
     * activity has none.
     */
    public static int getLabelRes(Context context, Class<?> activity) {
        try {
            final int res = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, activity), 0).labelRes;
            // labelRes 0 means the activity sets no label, so the application's label applies;
            // that may be 0 as well.
            return res != 0 ? res : context.getApplicationInfo().labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            // A class not declared in the manifest is a programming error, not a case to handle at
            // runtime.
            throw new IllegalStateException(activity.getName() + " is not in the manifest", e);
        }
    }
}

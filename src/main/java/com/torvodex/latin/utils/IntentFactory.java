/*
 * Builds the intent that opens the system's subtype settings for the LatinIME service of a given
 * package.
 */
package com.torvodex.latin.utils;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.torvodex.latin.LatinIME;

public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * The system's language (subtype) settings of this package's input method.
     */
    public static Intent create(String packageName, int flags) {
        final Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS);
        // The id is the service's component in short flattened form. setFlags replaces any flags
        // the intent already had.
        intent.putExtra(Settings.EXTRA_INPUT_METHOD_ID,
                new ComponentName(packageName, LatinIME.class.getName()).flattenToShortString());
        intent.setFlags(flags);
        return intent;
    }
}

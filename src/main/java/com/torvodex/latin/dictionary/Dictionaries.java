package com.torvodex.latin.dictionary;

import android.content.Context;

/**
 * Holds the application context that dictionary lookups are made with.
 */
public final class Dictionaries {
    private static Context appContext;

    private Dictionaries() {
    }

    /**
     * Stored as given; a later call replaces it.
     */
    public static void init(Context context) {
        appContext = context;
    }
}

/*
 * Lists the keyboard's declared input styles by name as a preference's summary.
 */
package com.torvodex.latin.settings;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodSubtype;

import com.torvodex.latin.ImeController;

import java.util.ArrayList;
import java.util.List;

/**
 * The input styles the keyboard offers (the subtypes of res/xml/method.xml).
 */
public final class CustomInputStyleSettingsFragment extends PreferenceBaseFragment {
    /**
     * Shows the input styles' names, in their declared order.
     */
    public static void updateCustomInputStylesSummary(Preference pref) {
        final Context context = pref.getContext();
        // The settings screen can run before the input method has set the controller up. Repeated
        // calls don't load the subtypes again, because they are read only while the list is empty.
        ImeController.initialize(context.getApplicationContext());
        final List<CharSequence> names = new ArrayList<>();
        for (InputMethodSubtype subtype : ImeController.getInstance().getSubtypes()) {
            names.add(subtype.getDisplayName(context, context.getPackageName(),
                    context.getApplicationInfo()));
        }
        pref.setSummary(TextUtils.join(", ", names));
    }
}

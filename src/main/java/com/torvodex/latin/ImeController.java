package com.torvodex.latin;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.InputMethodService;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.torvodex.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The input method's side of InputMethodManager: the subtypes declared in res/xml/method.xml and
 * the one in use.
 */
public final class ImeController {
    /**
     * Subtypes and state are kept for the process, across every initialize.
     */
    private static final ImeController INSTANCE = new ImeController();
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final State state = new State();
    private final List<InputMethodSubtype> subtypes = new ArrayList<>();
    private InputMethodManager imm;
    private String packageName;

    private ImeController() {
    }

    /**
     * Can be called more than once, for example from the settings screen. The manager and package
     * name are replaced each time, but the subtypes are read only the first time and a selected
     * subtype is kept.
     */
    public static void initialize(Context context) {
        INSTANCE.imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        INSTANCE.packageName = context.getPackageName();
        if (INSTANCE.subtypes.isEmpty()) {
            INSTANCE.loadSubtypes(context);
        }
        if (INSTANCE.state.subtype == null) {
            // The first declared subtype is the starting one. method.xml must declare at least
            // one, or get(0) throws IndexOutOfBoundsException.
            INSTANCE.state.subtype = INSTANCE.subtypes.get(0);
        }
    }

    public static ImeController getInstance() {
        return INSTANCE;
    }

    private void loadSubtypes(Context context) {
        // The parser is closed when reading ends, even on failure.
        try (XmlResourceParser parser = context.getResources().getXml(R.xml.method)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "subtype".equals(parser.getName())) {
                    // Attributes are read in the android namespace, so the XML must prefix them
                    // with android:. A missing label gives resource id 0.
                    subtypes.add(new InputMethodSubtype.InputMethodSubtypeBuilder()
                            .setSubtypeNameResId(parser.getAttributeResourceValue(ANDROID_NS, "label", 0))
                            .setSubtypeLocale(parser.getAttributeValue(ANDROID_NS, "subtypeLocale"))
                            .setLanguageTag(parser.getAttributeValue(ANDROID_NS, "languageTag"))
                            .setSubtypeMode(parser.getAttributeValue(ANDROID_NS, "imeSubtypeMode"))
                            .build());
                }
            }
        } catch (Exception e) {
            // Any read or parse failure stops initialize. Subtypes added before the failure stay
            // in the list, so the next initialize does not read the file again.
            throw new IllegalStateException("res/xml/method.xml can't be read", e);
        }
    }

    /**
     * The subtypes res/xml/method.xml declares, in its order.
     */
    public List<InputMethodSubtype> getSubtypes() {
        // This is the list itself, not a copy; callers must not change it.
        return subtypes;
    }

    public State getState() {
        return state;
    }

    public void updateSubtype(InputMethodSubtype subtype) {
        if (subtype != null) {
            state.subtype = subtype;
        }
    }

    /**
     * Takes the subtype the system has selected for this input method, when it is one of ours.
     */
    public void refreshSubtype() {
        final InputMethodSubtype current = imm.getCurrentInputMethodSubtype();
        // A null or undeclared subtype leaves the current one in place.
        if (isSupported(current)) {
            state.subtype = current;
        }
    }

    /**
     * The declared subtype for the locale: the same language and country first, then the same
     * language. Null when none is declared.
     */
    public InputMethodSubtype findSubtype(Locale locale) {
        InputMethodSubtype sameLanguage = null;
        for (InputMethodSubtype subtype : subtypes) {
            final Locale subtypeLocale = localeOf(subtype);
            // Locale equality covers language, country, script and variant, so "en-GB" does not
            // match "en".
            if (subtypeLocale.equals(locale)) {
                return subtype;
            }
            // The first same-language subtype in declared order wins. For en-AU, with en-US
            // declared before en-GB, en-US is returned.
            if (sameLanguage == null && subtypeLocale.getLanguage().equals(locale.getLanguage())) {
                sameLanguage = subtype;
            }
        }
        return sameLanguage;
    }

    public boolean isSupported(InputMethodSubtype subtype) {
        return subtype != null && subtypes.contains(subtype);
    }

    /**
     * Asks the system to switch this input method to the subtype; the system then reports it
     * through onCurrentInputMethodSubtypeChanged. Without a window token nothing can be asked.
     */
    @SuppressWarnings("deprecation")
    public void setCurrentSubtype(IBinder token, InputMethodSubtype subtype) {
        if (token == null) {
            return;
        }
        // The id has the form the system uses, package name "/" class name.
        imm.setInputMethodAndSubtype(token, getInputMethodId(), subtype);
    }

    /**
     * Shows or hides this input method's window.
     */
    @SuppressWarnings("deprecation")
    public void setInputMethodVisible(IBinder token, boolean visible) {
        if (token == null) {
            return;
        }
        if (visible) {
            imm.showSoftInputFromInputMethod(token, 0);
        } else {
            imm.hideSoftInputFromInputMethod(token, 0);
        }
    }

    /**
     * Moves on to the next input method.
     */
    public boolean switchInputMethod(InputMethodService service) {
        return service.switchToNextInputMethod(false);
    }

    /**
     * The picker is worth showing when there is something to pick: another subtype or another
     * enabled input method.
     */
    public boolean canShowPicker(boolean includeSubtypes) {
        // With includeSubtypes false, only other enabled input methods count.
        return (includeSubtypes && subtypes.size() > 1) || imm.getEnabledInputMethodList().size() > 1;
    }

    public InputMethodManager getInputMethodManager() {
        return imm;
    }

    public String getPackageName() {
        return packageName;
    }

    public Locale getLocale() {
        // Needs a selected subtype, so it only works after initialize.
        return localeOf(state.subtype);
    }

    /**
     * True when the token is the window's and the system would have this input method offer a
     * switch to the next one.
     */
    @SuppressWarnings("deprecation")
    public boolean isWindowReady(IBinder token) {
        return token != null && imm.shouldOfferSwitchingToNextInputMethod(token);
    }

    private String getInputMethodId() {
        return packageName + "/" + LatinIME.class.getName();
    }

    private static Locale localeOf(InputMethodSubtype subtype) {
        final String tag = subtype.getLanguageTag();
        // A subtype without a language tag counts as Locale.US.
        return TextUtils.isEmpty(tag) ? Locale.US : Locale.forLanguageTag(tag);
    }

    public static final class State {
        private InputMethodSubtype subtype;

        public InputMethodSubtype getSubtype() {
            return subtype;
        }

        /**
         * The capitalization modes (TextUtils.CAP_MODE_*) the subtype's language uses; the input
         * logic asks the editor which of them apply at the cursor.
         */
        public int getMode() {
            // The same for every subtype: all three caps modes.
            return TextUtils.CAP_MODE_CHARACTERS | TextUtils.CAP_MODE_WORDS | TextUtils.CAP_MODE_SENTENCES;
        }
    }
}

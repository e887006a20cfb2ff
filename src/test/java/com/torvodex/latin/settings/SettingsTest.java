/*
 * Robolectric tests that drive SettingsActivity as a user would: they click preference rows
 * through the list view, press dialog buttons and pop the back stack. They then check summaries,
 * enabled states and what the default shared preferences hold. Each read of the current screen
 * goes through top(), which runs pending fragment transactions and calls ImeHost.idle first, so
 * the fragment checked is the one the last click opened. The theme tests also read the choice back
 * through KeyboardSettingsLoader and PreferenceValues.
 */
package com.torvodex.latin.settings;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvodex.ImeHost;
import com.torvodex.R;
import com.torvodex.keyboard.KeyboardSettingsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the settings screens as SettingsActivity opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit creates a new instance for each test method, so every test starts on a freshly set-up
     * SettingsActivity.
     */
    private final Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

    private PreferenceFragment top() {
        // Without flushing transactions, a screen opened by the last click would not yet be in
        // android.R.id.content, and the previous fragment would be returned.
        activity.getFragmentManager().executePendingTransactions();
        ImeHost.idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(String key) {
        final PreferenceFragment fragment = top();
        final ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity with the Preference object, and the row is clicked
            // through the ListView as a tap would be; a key that is not on the current screen
            // clicks nothing and raises no error.
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                ((ListView) fragment.getView().findViewById(android.R.id.list)).performItemClick(null, i, i);
            }
        }
        ImeHost.idle();
    }

    private CharSequence summary(String key) {
        return top().findPreference(key).getSummary();
    }

    private AlertDialog open(String key) {
        click(key);
        // The dialog is taken from the preference after the click, so it is the one the click
        // showed; the cast fails for a key that is not a DialogPreference.
        return (AlertDialog) ((DialogPreference) top().findPreference(key)).getDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ImeHost.idle();
    }

    private void back() {
        // The pop happens at once, so summaries read afterwards come from the parent screen.
        activity.getFragmentManager().popBackStackImmediate();
    }

    @Test
    public void themeChosenOnTheThemeScreenIsWhatTheKeyboardUses() {
        final ImeHost host = ImeHost.start(InputType.TYPE_CLASS_TEXT);
        click("screen_appearance");
        assertEquals("Light", summary("screen_theme"));
        assertEquals("English (US), French", summary("custom_input_styles"));
        click("screen_theme");
        top().getView().findViewById(R.id.imgDark).performClick();
        ImeHost.idle();
        // Both the loader reading the IME's preferences and the PreferenceValues cache already see
        // theme 2 (dark) without restarting input.
        assertEquals(2, KeyboardSettingsLoader.fromContext(host.ime).themeId);
        assertEquals(2, PreferenceValues.getInstance().current().themeId);
        back();
        assertEquals("Dark", summary("screen_theme"));
        back();
        click("screen_advanced");
        click("pref_show_number_row");
        assertTrue(PreferenceValues.getInstance().current().showNumberRow);
    }

    @Test
    public void advancedDialogsShowStoreAndResetTheirValues() {
        prefs.edit().putBoolean("sound_on", true).apply();
        click("screen_advanced");
        final String[] keys = {"pref_vibration_duration_settings", "pref_keypress_sound_volume",
                "pref_key_longpress_timeout", "pref_keyboard_height"};
        final String[] shown = {"20 ms", "50", "300 ms", "100%"};
        final int[] chosen = {40, 30, 500, 85};
        // Volume and height are stored as fractions (30 gives 0.3f, 85% gives 0.85f), while
        // duration and timeout are stored as plain milliseconds.
        final Object[] stored = {40, 0.3f, 500, 0.85f};
        for (int i = 0; i < keys.length; i++) {
            AlertDialog dialog = open(keys[i]);
            assertEquals(shown[i], ((TextView) dialog.findViewById(R.id.seek_bar_dialog_value)).getText().toString());
            final SeekBar bar = dialog.findViewById(R.id.seek_bar_dialog_bar);
            // The bar's progress may be offset from the shown number, so it is moved by the
            // difference. Example: "100%" gives 100 after non-digits are stripped, and choosing 85
            // moves the progress down by 15.
            bar.setProgress(bar.getProgress() + chosen[i] - Integer.parseInt(shown[i].replaceAll("\\D", "")));
            press(dialog, AlertDialog.BUTTON_POSITIVE);
            assertEquals(stored[i], prefs.getAll().get(keys[i]));
            press(open(keys[i]), AlertDialog.BUTTON_NEUTRAL);
            // The neutral button resets by removing the key, not by writing a default value.
            assertFalse(prefs.contains(keys[i]));
        }
        AlertDialog dialog = open("pref_keyboard_color");
        assertEquals("#ECEFF1", ((TextView) dialog.findViewById(R.id.color_dialog_value)).getText().toString());
        ((SeekBar) dialog.findViewById(R.id.color_dialog_red)).setProgress(255);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Only red changes, so green and blue keep the default's 0xEF and 0xF1.
        assertEquals(Color.rgb(255, 0xEF, 0xF1), prefs.getInt("pref_keyboard_color", 0));
        press(open("pref_keyboard_color"), AlertDialog.BUTTON_NEUTRAL);
        assertFalse(prefs.contains("pref_keyboard_color"));
    }

    @Test
    public void entriesAreDisabledWhileVibrationIsOffOrTheThemeFollowsTheSystem() {
        click("screen_advanced");
        assertTrue(top().findPreference("pref_vibration_duration_settings").isEnabled());
        click("vibrate_on");
        assertFalse(top().findPreference("pref_vibration_duration_settings").isEnabled());
        assertTrue(top().findPreference("pref_keyboard_color").isEnabled());
        // The preference is written directly, and the entry is expected to be disabled at once
        // without reopening the screen.
        prefs.edit().putInt("pref_keyboard_theme", 5).apply();
        assertFalse(top().findPreference("pref_keyboard_color").isEnabled());
    }

    @Test
    public void everyThemeIdCanBeChosenOnTheThemeScreen() {
        click("screen_appearance");
        click("screen_theme");
        // Integers are view ids clicked on the theme screen; strings are preference keys. Traced:
        // dark gives 2, borders on gives 4, light with borders gives 3, follow-system with borders
        // gives 6, and borders off gives 5.
        final Object[] steps = {R.id.imgDark, "theme_key_borders", R.id.imgLight,
                "theme_follow_system", "theme_key_borders"};
        final int[] themeIds = {2, 4, 3, 6, 5};
        for (int i = 0; i < steps.length; i++) {
            if (steps[i] instanceof String) {
                click((String) steps[i]);
            } else {
                top().getView().findViewById((Integer) steps[i]).performClick();
            }
            assertEquals(themeIds[i], KeyboardSettingsLoader.fromPreferences(prefs).themeId);
        }
    }
}

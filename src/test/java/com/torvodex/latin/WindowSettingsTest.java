/*
 * Robolectric tests that start the input method through ImeHost and check its window. One test
 * checks that the navigation bar takes the keyboard's colour while the keyboard is shown and gets
 * the app's colour back on hide. The other checks that fullscreen mode is chosen only under a
 * landscape configuration.
 */
package com.torvodex.latin;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Window;

import com.torvodex.ImeHost;
import com.torvodex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 11, the settings' part: the navigation bar's colour and fullscreen. */
@RunWith(RobolectricTestRunner.class)
public class WindowSettingsTest {
    @Test
    public void navigationBarTakesTheKeyboardColourOfTheNightWhileShown() {
        final ImeHost host = ImeHost.start(InputType.TYPE_CLASS_TEXT);
        final Window window = host.ime.getWindow().getWindow();
        assertEquals(host.ime.getColor(R.color.background_light), window.getNavigationBarColor());
        // Theme id 5 is the value everyThemeIdCanBeChosenOnTheThemeScreen reaches with
        // follow-system on and key borders off. Under the night qualifier set next, the shown
        // keyboard is expected to use the dark background colour.
        PreferenceManager.getDefaultSharedPreferences(host.ime).edit().putInt("pref_keyboard_theme", 5).apply();
        RuntimeEnvironment.setQualifiers("+night");
        host.ime.onConfigurationChanged(host.ime.getResources().getConfiguration());
        host.ime.hideWindow();
        // This is read while the keyboard is hidden, so it is the window's colour without the
        // keyboard, and the final hide must restore exactly this value.
        final int appColor = window.getNavigationBarColor();
        host.ime.showWindow(true);
        assertEquals(host.ime.getColor(R.color.background_dark), window.getNavigationBarColor());
        host.ime.hideWindow();
        assertEquals(appColor, window.getNavigationBarColor());
    }

    @Test
    public void fullscreenOnlyInLandscape() {
        final ImeHost host = ImeHost.start(InputType.TYPE_CLASS_TEXT);
        assertFalse(host.ime.onEvaluateFullscreenMode());
        RuntimeEnvironment.setQualifiers("+land");
        // Input is restarted after the qualifier change so that the next evaluation runs under the
        // landscape configuration.
        host.startInput();
        assertTrue(host.ime.onEvaluateFullscreenMode());
    }
}

/*
 * Tests the input method service side of LatinIME: the options dialog and the activities it
 * starts, the subtype switch on an editor's locale hint, a keyboard reset timed from when the
 * input view finishes, and the insets that keep the app above the keyboard. Each test starts its
 * own ImeHost and drives the looper's clock with ShadowLooper where timing matters.
 */
package com.torvodex.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;

import com.torvodex.ImeHost;
import com.torvodex.keyboard.KeyboardSwitcher;
import com.torvodex.latin.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The service side: options dialog, subtype switch, the hide reset, insets. */
@RunWith(RobolectricTestRunner.class)
public class ImeServiceTest {

    private Intent chooseOption(ImeHost host, int item) {
        host.ime.showInputOptions();
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clicking an item closes the dialog and starts an activity; idle runs the posted work
        // before the started intent is read.
        shadowOf(dialog).clickOnItem(item);
        ImeHost.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void optionsDialogOpensLanguagesAndSettings() {
        final ImeHost host = ImeHost.start(InputType.TYPE_CLASS_TEXT);
        final Intent languages = chooseOption(host, 0);
        assertEquals(Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS, languages.getAction());
        // The extra names this IME's component, so the subtype screen opens for this input method.
        assertEquals("com.torvodex/.latin.LatinIME", languages.getStringExtra(Settings.EXTRA_INPUT_METHOD_ID));
        final Intent settings = chooseOption(host, 1);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void editorLocaleSwitchesSubtype() {
        final ImeHost host = ImeHost.start(InputType.TYPE_CLASS_TEXT);
        host.editText.setImeHintLocales(new LocaleList(Locale.FRANCE));
        // The locale hint is read at input start, so input is restarted for it to apply.
        host.startInput();
        assertTrue(host.systemCalls.contains("setInputMethodAndSubtype"));
        assertEquals(Locale.FRANCE, ImeController.getInstance().getLocale());
    }

    @Test
    public void keyboardResetsTenSecondsAfterTheViewFinishes() {
        final ImeHost host = ImeHost.start(InputType.TYPE_CLASS_NUMBER);
        final KeyboardSwitcher switcher = KeyboardSwitcher.getInstance();
        host.ime.onFinishInputView(false);
        // Starting the view again within the delay must keep the reset from showing after the full
        // ten seconds.
        host.ime.onStartInputView(host.editorInfo, true);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(switcher.getCurrentKey().keyInfo.isActive());
        host.ime.onFinishInputView(false);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // With the view left finished, the reset runs after ten seconds and the current key
        // becomes active again.
        assertTrue(switcher.getCurrentKey().keyInfo.isActive());
    }

    @Test
    public void insetsLeaveTheAppAboveTheKeyboard() {
        final ImeHost host = ImeHost.start(InputType.TYPE_CLASS_TEXT);
        final View keyboardArea = (View) KeyboardSwitcher.getInstance().getInputContainer().getParent();
        // The keyboard area is at the bottom of its parent, so the parent's height minus its own
        // height is the keyboard's top edge.
        final int top = ((View) keyboardArea.getParent()).getHeight() - keyboardArea.getHeight();
        final InputMethodService.Insets insets = new InputMethodService.Insets();
        host.ime.onComputeInsets(insets);
        assertTrue(top > 0);
        assertEquals(top, insets.contentTopInsets);
        assertEquals(InputMethodService.Insets.TOUCHABLE_INSETS_REGION, insets.touchableInsets);
        // Touches are accepted only from the keyboard's top down, so the app above keeps its
        // touches.
        assertEquals(top, insets.touchableRegion.getBounds().top);
    }
}

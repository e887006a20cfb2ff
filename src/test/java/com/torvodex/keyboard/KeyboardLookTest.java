/*
 * Renders the IME's input view to PNG files and checks the keyboard's background brightness and
 * layout as stored preferences change. Each change is written as the settings screens store it and
 * is followed by a fresh startInput, so the keyboard is rebuilt before the next check. shot both
 * saves the image and returns a background pixel, which ColorUtils.isLight judges.
 */
package com.torvodex.keyboard;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

import com.torvodex.ImeHost;
import com.torvodex.latin.utils.ColorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Screenshots of the input view (target/screenshots): light, dark, with the number row. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class KeyboardLookTest {
    private ImeHost host;

    /** Draws the input view into a PNG; returns the keyboard's background colour (its top-left corner). */
    private int shot(String name) throws IOException {
        // The parent of the input container is drawn so the saved image covers the whole input
        // area, not only the keys.
        final View root = (View) KeyboardSwitcher.getInstance().getInputContainer().getParent();
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs makes the folder on first use; a folder that already exists is left as is.
        new File("target/screenshots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshots/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The root's height minus the keyboard view's height is the keyboard's top edge within the
        // root; one pixel in from there lands on its background.
        return bitmap.getPixel(1, root.getHeight() - host.keyboardView().getHeight() + 1);
    }

    /** A settings change as the settings screens store it, then the next field starts. */
    private void restart(String key, Object value) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(host.ime).edit();
        // Values that are not Integer are cast to Boolean, so only these two types can be passed.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value).commit();
        } else {
            editor.putBoolean(key, (Boolean) value).commit();
            // What AdvancedSettingsFragment.onSharedPreferenceChanged does for these two keys.
            KeyboardLayoutSet.clearKeyboardCache();
        }
        // Starting input again rebuilds the keyboard with the new settings.
        host.startInput();
    }

    @Test
    public void themesAndNumberRow() throws IOException {
        host = ImeHost.start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        assertTrue(ColorUtils.isLight(shot("light")));
        final int height = host.keyboardView().getHeight();
        // Theme value 2 is the one this test expects to be dark.
        restart("pref_keyboard_theme", 2);
        assertFalse(ColorUtils.isLight(shot("dark")));
        assertNull(host.keyboardView().findKey('1'));
        restart("pref_show_number_row", true);
        assertNotNull(host.keyboardView().findKey('1'));
        // The number row adds a fifth row to four, so the height grows by a quarter: 800 px would
        // become 1000, with integer division.
        assertEquals(height * 5 / 4, host.keyboardView().getHeight());
        shot("dark_number_row");
        restart("pref_hide_special_chars", true);
        final Rect q = host.keyboardView().findKey('Q');
        // The empty sentence-capitalized field shows capitals, so the key is found as 'Q'.
        host.touch(MotionEvent.ACTION_DOWN, q.exactCenterX(), q.exactCenterY());
        // One second of looper time is far past the long-press delay.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        host.touch(MotionEvent.ACTION_UP, q.exactCenterX(), q.exactCenterY());
        // With special characters hidden, the long press must yield only the letter.
        assertEquals("a long press types no hidden '%'", "Q", host.editText.getText().toString());
        restart("pref_show_number_row", false);
        assertNull(host.keyboardView().findKey('1'));
    }
}

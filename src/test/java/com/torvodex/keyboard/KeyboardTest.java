package com.torvodex.keyboard;

import static com.torvodex.event.KeyInfo.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

import com.torvodex.ImeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The keyboard's jobs, through LatinIME as ImeHost starts it: taps and gestures on the keyboard view. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    private ImeHost host;
    private final List<String> calls = new ArrayList<>();

    private String text() {
        return host.editText.getText().toString();
    }

    /** Holds the key of code for the time, then lifts. */
    private void hold(int code, long millis) {
        final Rect key = host.keyboardView().findKey(code);
        host.touch(MotionEvent.ACTION_DOWN, key.exactCenterX(), key.exactCenterY());
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        host.touch(MotionEvent.ACTION_UP, key.exactCenterX(), key.exactCenterY());
        host.updateSelection();
    }

    /** Swipes from the key of code by dx pixels. */
    private void swipe(int code, float dx) {
        final Rect key = host.keyboardView().findKey(code);
        host.touch(MotionEvent.ACTION_DOWN, key.exactCenterX(), key.exactCenterY());
        host.touch(MotionEvent.ACTION_MOVE, key.exactCenterX() + dx, key.exactCenterY());
        host.touch(MotionEvent.ACTION_UP, key.exactCenterX() + dx, key.exactCenterY());
        host.updateSelection();
    }

    /** Records the view's listener calls (with what they return) on their way to LatinIME. */
    private void record() {
        host.keyboardView().setKeyboardActionListener((KeyboardActionListener) Proxy.newProxyInstance(
                KeyboardActionListener.class.getClassLoader(), new Class<?>[] {KeyboardActionListener.class},
                (proxy, method, args) -> {
                    final Object result = method.invoke(host.ime, args);
                    calls.add(method.getName() + "(" + args[0] + ")" + (result == null ? "" : "=" + result));
                    return result;
                }));
    }

    @Test
    public void typesLettersSpaceEnterAndDeletes() {
        host = ImeHost.start(TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        assertNotNull("auto-caps shifts the keyboard", host.keyboardView().findKey('H'));
        host.type("Hello world.\nOk");
        assertEquals("Hello world.\nOk", text());
        host.tap(CODE_DELETE);
        assertEquals("Hello world.\nO", text());
        hold(CODE_DELETE, 500);
        assertTrue(text(), text().length() < 12 && "Hello world.".startsWith(text()));
    }

    @Test
    public void shiftSymbolsAndNumberFields() {
        host = ImeHost.start(TEXT);
        host.type("aB1+=c");
        assertEquals("aB1+=c", text());

        host = ImeHost.start(InputType.TYPE_CLASS_NUMBER);
        assertNull(host.keyboardView().findKey('q'));
        host.type("42");
        assertEquals("42", text());
    }
}

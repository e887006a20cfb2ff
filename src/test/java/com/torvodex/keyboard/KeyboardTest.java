/*
 * Checks typing, shifting, symbol and number layouts, key gestures and special keys by sending
 * touch events to the keyboard view of a LatinIME started by ImeHost. hold and swipe find a key's
 * rectangle and send down, move and up events at its centre, then report the new selection. record
 * swaps the view's action listener for a proxy that forwards each call to LatinIME and logs its
 * name, arguments and result in calls, so the gesture tests can check which listener calls a touch
 * produced.
 */
package com.torvodex.keyboard;

import static com.torvodex.event.KeyInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.torvodex.ImeHost;

import github.ankushsachdeva.emojicon.f_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
        // findKey matches on the key's code, which for letters is the character.
        final Rect key = host.keyboardView().findKey(code);
        host.touch(MotionEvent.ACTION_DOWN, key.exactCenterX(), key.exactCenterY());
        // Advancing the looper clock while the key is down lets long-press and repeat timers fire.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.touch(MotionEvent.ACTION_UP, key.exactCenterX(), key.exactCenterY());
        host.updateSelection();
    }

    /** Swipes from the key of code by dx pixels. */
    private void swipe(int code, float dx) {
        final Rect key = host.keyboardView().findKey(code);
        host.touch(MotionEvent.ACTION_DOWN, key.exactCenterX(), key.exactCenterY());
        // One move event is enough for the view to read the gesture as a swipe of dx.
        host.touch(MotionEvent.ACTION_MOVE, key.exactCenterX() + dx, key.exactCenterY());
        host.touch(MotionEvent.ACTION_UP, key.exactCenterX() + dx, key.exactCenterY());
        host.updateSelection();
    }

    /** Records the view's listener calls (with what they return) on their way to LatinIME. */
    private void record() {
        host.keyboardView().setKeyboardActionListener((KeyboardActionListener) Proxy.newProxyInstance(
                KeyboardActionListener.class.getClassLoader(), new Class<?>[] {KeyboardActionListener.class},
                (proxy, method, args) -> {
                    // Forwarding keeps LatinIME's behaviour unchanged; a call with no arguments
                    // arrives with null args, logged as [].
                    final Object result = method.invoke(host.ime, args);
                    calls.add(method.getName() + Arrays.toString(args == null ? new Object[0] : args)
                            + (result == null ? "" : "=" + result));
                    return result;
                }));
    }

    @Test
    public void typesLettersSpaceEnterAndDeletes() {
        host = ImeHost.start(TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // In a cap-sentences field the keyboard starts shifted, so the capital key exists.
        assertNotNull("auto-caps shifts the keyboard", host.keyboardView().findKey('H'));
        host.type("Hello world.\nOk");
        assertEquals("Hello world.\nOk", text());
        host.tap(CODE_DELETE);
        assertEquals("Hello world.\nO", text());
        hold(CODE_DELETE, 500);
        // Holding delete for 500 ms repeats it at least twice, removing the newline and more, so
        // the text is a shorter prefix of the first line.
        assertTrue(text(), text().length() < 12 && "Hello world.".startsWith(text()));
    }

    @Test
    public void shiftSymbolsAndNumberFields() {
        host = ImeHost.start(TEXT);
        final List<Integer> actions = new ArrayList<>();
        host.editText.setOnEditorActionListener((view, action, event) -> actions.add(action));
        assertNotNull("no caps flag, no capitals", host.keyboardView().findKey('a'));
        host.type("aB");
        // After one capital the shift drops, so lowercase keys are back.
        assertNotNull("the shift key shifts one letter", host.keyboardView().findKey('c'));
        host.type("1+=c\n");
        assertEquals("aB1+=c", text());
        // Action 6 is EditorInfo.IME_ACTION_DONE, the default for a single-line field; the newline
        // runs it and inserts no character.
        assertEquals("enter runs the field's action", "[6]", actions.toString());

        host = ImeHost.start(InputType.TYPE_CLASS_NUMBER);
        // A number field gets a keyboard without letter keys.
        assertNull(host.keyboardView().findKey('q'));
        host.type("42");
        assertEquals("42", text());
    }

    @Test
    public void gestures() {
        host = ImeHost.start(TEXT);
        record();
        host.type("abc def");
        // The cursor starts at 7; a 40 px left swipe on space moves it 3 left, to 4.
        swipe(' ', -40);
        assertEquals(4, host.editText.getSelectionStart());
        // A left swipe on delete extends the selection 2 to the left, over "c ", which delete then
        // removes.
        swipe(CODE_DELETE, -30);
        assertEquals("abdef", text());
        // A 400 ms hold on shift locks capitals, so 'Z' is still offered after typing "XY".
        hold(CODE_SHIFT, 400);
        host.type("XY");
        assertNotNull("a held shift locks the capitals", host.keyboardView().findKey('Z'));
        host.keyboardView().setVisibility(View.INVISIBLE);
        // Hiding and showing the view leads it to ask for a refresh.
        host.keyboardView().setVisibility(View.VISIBLE);
        host.tap(CODE_SWITCH);
        host.tap(CODE_SHIFT);
        // On the symbols layout, shift reaches the text key, which inserts ":-)" at the cursor
        // after "XY".
        host.tap(CODE_TEXT);
        assertEquals("abXY:-)def", text());
        for (String call : new String[] {"onCursorMove[-3]", "onKeyReleased[32, 0, true]", "onSelectionExtend[-2]",
                "onDeletePressed[]", "onKeyRepeat[-1, false]", "onRefreshRequest[]", "onTextInput[:-)]"}) {
            assertTrue(call + " in " + calls, calls.contains(call));
        }
    }

    @Test
    public void specialKeys() {
        host = ImeHost.start(TEXT);
        record();
        // Holding the language key reports it with 1, and LatinIME answers true.
        hold(CODE_LANGUAGE, 400);
        assertTrue(calls.toString(), calls.contains("onLanguageKey[1]=true"));
        host.tap(CODE_SWITCH);
        host.tap(CODE_OPTIONS);
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        host.tap(CODE_SWITCH_INPUT_METHOD);
        // The switch-input-method key is checked through the system call that ImeHost records.
        assertTrue(host.systemCalls.contains("switchToNextInputMethod"));
        host.tap(CODE_SWITCH);
        host.tap(CODE_EMOJI);
        // Kept so the popup can be checked after the language key has hidden the IME.
        final PopupWindow popup = shadowOf(host.ime.getApplication()).getLatestPopupWindow();
        host.tap(CODE_LANGUAGE);
        assertTrue(host.systemCalls.contains("hideMySoftInput"));
        assertFalse("the window is ready, so the language key hides the input method", host.ime.isInputViewShown());
        assertTrue(popup instanceof f_2);
    }
}

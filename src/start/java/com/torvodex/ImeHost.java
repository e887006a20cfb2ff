package com.torvodex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodSubtype;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperationsRegistry;
import com.torvodex.event.KeyInfo;
import com.torvodex.keyboard.Keyboard;
import com.torvodex.keyboard.KeyboardSwitcher;
import com.torvodex.keyboard.MainKeyboardView;
import com.torvodex.latin.LatinIME;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, as Android does it for an input method, under Robolectric: an activity with
 * an EditText, LatinIME created, its window shown and input started on the EditText's connection.
 */
@SuppressWarnings("unchecked")
public final class ImeHost {
    public final Activity activity;
    public final EditText editText;
    public final LatinIME ime;
    public final InputMethodService.InputMethodImpl impl;
    public EditorInfo editorInfo;
    /** The privileged operations the input method asked of the system, by name, in order. */
    public final List<String> systemCalls = new ArrayList<>();
    private int lastSelStart, lastSelEnd;

    private ImeHost(int inputType) {
        // setup runs create through resume; the focused window lets the EditText take focus and be
        // served input.
        activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        editText = new EditText(activity);
        editText.setInputType(inputType);
        activity.setContentView(editText);
        editText.requestFocus();
        // The suggestion connection stays on this machine: where no server was set, a port with none.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Only when unset, so a server written earlier, as Start does, is kept. commit writes
        // before LatinIME is created and reads it.
        if (!prefs.contains("pref_suggestion_server")) {
            prefs.edit().putString("pref_suggestion_server", "ws://127.0.0.1:9/ws").commit();
        }
        // Created only, never bound; the token, window and input start come from the steps below.
        ime = Robolectric.buildService(LatinIME.class).create().get();
        impl = (InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface();
        // What attachToken does, less the window context that Robolectric has no display area for.
        final IBinder token = new Binder();
        // The same token goes to the service and to its window.
        ReflectionHelpers.setField(ime, "mToken", token);
        ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken",
                ReflectionHelpers.ClassParameter.from(IBinder.class, token));
        // The system's privileged operations for this input method, as initializeInternal gets them.
        final InputMethodPrivilegedOperations privOps = ReflectionHelpers.getField(ime, "mPrivOps");
        // Every call on the operations interface now goes to onSystemCall.
        privOps.set((IInputMethodPrivilegedOperations) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IInputMethodPrivilegedOperations.class},
                this::onSystemCall));
        // Registered under the token, so a lookup by this input method's token finds these
        // operations.
        InputMethodPrivilegedOperationsRegistry.put(token, privOps);
    }

    public static ImeHost start(int inputType) {
        final ImeHost host = new ImeHost(inputType);
        host.startInput();
        return host;
    }

    /**
     * The system's side of a privileged operation: recorded, answered, and for a subtype or
     * visibility request carried out as the system would.
     */
    private Object onSystemCall(Object proxy, Method method, Object[] args) {
        final String name = method.getName();
        // Proxy plumbing, not a system operation: it is neither recorded nor answered.
        if (name.equals("asBinder")) {
            return null;
        }
        systemCalls.add(name);
        Object result = null;
        if (name.equals("setInputMethodAndSubtype")) {
            // The subtype is the second argument. The change is posted, so it lands after the call
            // returns, as the system's reply would.
            final InputMethodSubtype subtype = (InputMethodSubtype) args[1];
            MainThread.post(() -> ime.onCurrentInputMethodSubtypeChanged(subtype));
        } else if (name.equals("hideMySoftInput")) {
            MainThread.post(() -> ime.hideWindow());
        } else if (name.equals("switchToNextInputMethod") || name.equals("shouldOfferSwitchingToNextInputMethod")) {
            result = Boolean.TRUE;
        }
        // A call that waits on a future gets it completed with the result, TRUE for the switching
        // questions and null otherwise, so none blocks.
        for (Object arg : args == null ? new Object[0] : args) {
            if (arg instanceof AndroidFuture) {
                ((AndroidFuture<Object>) arg).complete(result);
            }
        }
        // Answers go through the futures; null also serves void methods.
        return null;
    }

    /** Binds the editor's connection and starts input on it, then shows the window. */
    public void startInput() {
        // A fresh EditorInfo each time; onCreateInputConnection fills it from the EditText.
        editorInfo = new EditorInfo();
        final InputConnection ic = editText.onCreateInputConnection(editorInfo);
        impl.startInput(ic, editorInfo);
        // What the system's show request does.
        if (ReflectionHelpers.<Boolean>callInstanceMethod(ime, "dispatchOnShowInputRequested",
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(boolean.class, false))) {
            // Shown only when dispatchOnShowInputRequested, called with no flags and no
            // configuration change, agrees.
            ime.showWindow(true);
        }
        // Runs what showing and starting posted, so the keyboard is ready on return.
        idle();
    }

    /**
     * What the system does after the editor's text or selection changes: reports the new selection
     * to the input method, then runs the main looper.
     */
    public void updateSelection() {
        final int start = editText.getSelectionStart();
        final int end = editText.getSelectionEnd();
        // The last reported selection is the old one, 0..0 on the first call; -1, -1 means no
        // composing region.
        ime.onUpdateSelection(lastSelStart, lastSelEnd, start, end, -1, -1);
        lastSelStart = start;
        lastSelEnd = end;
        idle();
    }

    /** The keyboard view LatinIME shows. */
    public MainKeyboardView keyboardView() {
        return KeyboardSwitcher.getInstance().getKeyboardView();
    }

    /** One touch event (MotionEvent.ACTION_DOWN, _MOVE, _UP) at view coordinates on the keyboard. */
    public void touch(int action, float x, float y) {
        final long now = SystemClock.uptimeMillis();
        // One pointer, no meta state, with downTime equal to eventTime.
        final MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        keyboardView().dispatchTouchEvent(event);
        // Returned to the pool after dispatch, so the view must not keep it.
        event.recycle();
        idle();
    }

    /**
     * Taps, at its centre, the key that outputs code now: a character as the keyboard shows it
     * (shift applied) or a special key (KeyInfo.CODE_*); then reports the selection.
     */
    public void tap(int code) {
        final Rect key = keyboardView().findKey(code);
        if (key == null) {
            throw new IllegalStateException("No key outputs " + code + " on this keyboard");
        }
        touch(MotionEvent.ACTION_DOWN, key.exactCenterX(), key.exactCenterY());
        touch(MotionEvent.ACTION_UP, key.exactCenterX(), key.exactCenterY());
        // The tap changed the text, so the input method hears of it as it would from the system.
        updateSelection();
    }

    /**
     * Types the text key by key as a person would: when the character is not on the keyboard
     * shown, taps shift (a letter in the other case, or a symbol on the other symbols page) or
     * the letters/symbols key first.
     */
    public void type(String text) {
        for (char c : text.toCharArray()) {
            // At most three switching taps per character. For example, 'T' on lowercase letters
            // taps shift once, and '.' on letters taps the letters/symbols key once.
            for (int tries = 0; keyboardView().findKey(c) == null; tries++) {
                if (tries == 3) {
                    throw new IllegalStateException("No key types '" + c + "'");
                }
                final boolean letters = KeyboardSwitcher.getInstance().getKeyboardMode() == Keyboard.LETTERS;
                // On letters, a letter needs the other case and anything else needs the symbols.
                // On symbols, a letter needs the letters and a symbol needs the other page.
                tap(letters == Character.isLetter(c) ? KeyInfo.CODE_SHIFT : KeyInfo.CODE_SWITCH);
            }
            tap(c);
        }
    }

    public static void idle() {
        // Runs every task due now on the main looper, without moving its clock.
        ShadowLooper.idleMainLooper();
    }
}

package com.torvodex.keyboard;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.torvodex.R;
import com.torvodex.event.KeyInfo;
import com.torvodex.latin.LatinIME;
import com.torvodex.latin.settings.CurrentSettings;
import com.torvodex.latin.settings.PreferenceValues;

/**
 * Owns the input view and decides which keyboard it shows: letters (with their shift state),
 * symbols or the symbols' shifted page. inputContext is the editor's caps mode at the cursor
 * (non-zero: capitalize); shiftState is the keyboard the editor asks for (InputLogic.getMode).
 */
public final class KeyboardSwitcher {
    public static final int SHIFT_OFF = 0;
    /** Shifted by the shift key, for one letter. */
    public static final int SHIFT_ON = 1;
    /** Shifted by the editor's auto-capitalization. */
    public static final int SHIFT_AUTO = 2;
    public static final int SHIFT_LOCKED = 3;

    /**
     * One switcher per process. init must run before createInputView, which inflates with ime as
     * its context.
     */
    private static final KeyboardSwitcher INSTANCE = new KeyboardSwitcher();
    private LatinIME ime;
    private View inputContainer;
    private MainKeyboardView keyboardView;
    private int mode = Keyboard.LETTERS;
    private int shift = SHIFT_OFF;
    private boolean night;

    public static void init(LatinIME ime) {
        INSTANCE.ime = ime;
    }

    public static KeyboardSwitcher getInstance() {
        return INSTANCE;
    }

    /**
     * Inflated without a parent; the caller attaches the returned root.
     */
    public View createInputView(int uiMode) {
        final View root = LayoutInflater.from(ime).inflate(R.layout.input_view, null);
        inputContainer = root.findViewById(R.id.keyboard_container);
        keyboardView = root.findViewById(R.id.keyboard_view);
        keyboardView.setKeyboardActionListener(ime);
        // Must follow the lookups above, because show() does nothing while keyboardView is null.
        setUiMode(uiMode);
        return root;
    }

    public View getInputContainer() {
        return inputContainer;
    }

    public MainKeyboardView getKeyboardView() {
        return keyboardView;
    }

    /** Night or day, for the themes that follow the system (5 and 6). */
    public void setUiMode(int uiMode) {
        night = (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        show();
    }

    /**
     * Whether the input view is worth showing when the framework would not show it (a hardware
     * keyboard is in use): for text, where the suggestions work, while the settings allow input.
     */
    public boolean isInputViewAllowed(CurrentSettings settings, int mode) {
        // Tests the mode argument, not the switcher's own mode.
        return settings.isEnabled() && mode == Keyboard.LETTERS;
    }

    public int getKeyboardMode() {
        return mode;
    }

    public void startInput(EditorInfo editorInfo, CurrentSettings settings, int inputContext, int shiftState) {
        resetInput(inputContext, shiftState);
    }

    /** The editor's own keyboard (symbols for numbers and phones), shifted as its caps mode says. */
    public void resetInput(int inputContext, int shiftState) {
        // Only SYMBOLS is honoured; any other request, SYMBOLS_SHIFTED included, opens the
        // letters.
        mode = shiftState == Keyboard.SYMBOLS ? Keyboard.SYMBOLS : Keyboard.LETTERS;
        // A shift or lock from the previous field does not carry over.
        shift = SHIFT_OFF;
        refreshKeyboard(inputContext, shiftState);
    }

    public void refreshKeyboard(int inputContext, int shiftState) {
        refreshShiftState(inputContext, shiftState);
    }

    /** Auto-capitalization follows the caps mode, unless the shift key set the shift. */
    public void refreshShiftState(int inputContext, int shiftState) {
        // A shift set with the shift key (ON or LOCKED) survives caps-mode changes; only OFF and
        // AUTO follow inputContext.
        if (shift == SHIFT_OFF || shift == SHIFT_AUTO) {
            shift = inputContext != 0 ? SHIFT_AUTO : SHIFT_OFF;
        }
        show();
    }

    /** Moves on after the key's output: shift keys, the letters/symbols switch, one-shot shift. */
    public void onKeyEvent(KeyInfo keyInfo, int inputContext, int shiftState) {
        // Other special keys leave the mode and shift as they are.
        switch (keyInfo.keyCode) {
            case KeyInfo.CODE_SHIFT:
                // Taps cycle OFF, ON, LOCKED, OFF. From AUTO a tap goes to OFF, turning
                // auto-capitals off.
                shift = shift == SHIFT_OFF ? SHIFT_ON : shift == SHIFT_ON ? SHIFT_LOCKED : SHIFT_OFF;
                show();
                break;
            case KeyInfo.CODE_SYMBOLS_SHIFT:
                // Toggles the two symbol pages; from any other mode it lands on SYMBOLS.
                mode = mode == Keyboard.SYMBOLS ? Keyboard.SYMBOLS_SHIFTED : Keyboard.SYMBOLS;
                show();
                break;
            case KeyInfo.CODE_SWITCH:
                // The shift is dropped both ways, then the caps mode decides whether the letters
                // start auto-shifted.
                mode = mode == Keyboard.LETTERS ? Keyboard.SYMBOLS : Keyboard.LETTERS;
                shift = SHIFT_OFF;
                refreshShiftState(inputContext, shiftState);
                break;
            // A character (keyCode 0) or a text uses up a one-letter shift; a lock stays.
            case 0:
            case KeyInfo.CODE_TEXT:
                if (shift == SHIFT_ON) {
                    shift = SHIFT_OFF;
                }
                refreshShiftState(inputContext, shiftState);
                break;
        }
    }

    /** After a swipe, the cursor has moved: the shift follows it. */
    public void onKeyUp(int code, boolean doSwipe, int inputContext, int shiftState) {
        if (doSwipe) {
            refreshShiftState(inputContext, shiftState);
        }
    }

    /** A held shift locks the capitals. */
    public void onKeyRepeat(int code, boolean doSwipe, int inputContext, int shiftState) {
        // Only on the letters keyboard; a held shift on a symbols page changes nothing.
        if (code == KeyInfo.CODE_SHIFT && mode == Keyboard.LETTERS) {
            shift = SHIFT_LOCKED;
            show();
        }
    }

    public void showInputView() {
        inputContainer.setVisibility(View.VISIBLE);
        keyboardView.setVisibility(View.VISIBLE);
    }

    /** The window hides: the press in progress ends with it. */
    public void hideKeyboard() {
        // keyboardView is null until createInputView has run.
        if (keyboardView != null) {
            keyboardView.dismissPopups();
        }
    }

    /** Back to the letters keyboard, unshifted. */
    public void reset() {
        mode = Keyboard.LETTERS;
        shift = SHIFT_OFF;
        show();
    }

    /** This keyboard is always docked at the bottom. */
    public boolean isFloating() {
        return false;
    }

    /**
     * A new snapshot on each call.
     */
    public KeyState getCurrentKey() {
        return new KeyState(mode);
    }

    private void show() {
        // The settings of this moment: a copy kept from startInput would refill the keyboard cache
        // with the old settings after a preference change cleared it.
        final CurrentSettings settings = PreferenceValues.getInstance().current();
        if (keyboardView != null) {
            // The view relays out only when the keyboard or settings object differs; the cache
            // returns the same keyboard for a mode.
            keyboardView.setKeyboard(KeyboardLayoutSet.get(mode, settings), shift, settings, night);
        }
    }
}

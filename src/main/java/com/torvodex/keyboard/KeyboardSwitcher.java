package com.torvodex.keyboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.torvodex.R;
import com.torvodex.event.KeyInfo;
import com.torvodex.latin.LatinIME;
import com.torvodex.latin.settings.CurrentSettings;

// SKELETON: the keyboard helper fills this in.
public final class KeyboardSwitcher {
    private static final KeyboardSwitcher INSTANCE = new KeyboardSwitcher();
    private LatinIME ime;
    private View inputContainer;
    private MainKeyboardView keyboardView;

    public static void init(LatinIME ime) {
        INSTANCE.ime = ime;
    }

    public static KeyboardSwitcher getInstance() {
        return INSTANCE;
    }

    public View createInputView(int uiMode) {
        final View root = LayoutInflater.from(ime).inflate(R.layout.input_view, null);
        inputContainer = root.findViewById(R.id.keyboard_container);
        keyboardView = root.findViewById(R.id.keyboard_view);
        return root;
    }

    public View getInputContainer() { return inputContainer; }
    public MainKeyboardView getKeyboardView() { return keyboardView; }
    public void setUiMode(int uiMode) { }
    public boolean isInputViewAllowed(CurrentSettings settings, int mode) { return false; }
    public int getKeyboardMode() { return 0; }
    public void startInput(EditorInfo editorInfo, CurrentSettings settings, int inputContext, int shiftState) { }
    public void resetInput(int inputContext, int shiftState) { }
    public void refreshKeyboard(int inputContext, int shiftState) { }
    public void refreshShiftState(int inputContext, int shiftState) { }
    public void onKeyEvent(KeyInfo keyInfo, int inputContext, int shiftState) { }
    public void onKeyUp(int code, boolean doSwipe, int inputContext, int shiftState) { }
    public void onKeyRepeat(int code, boolean doSwipe, int inputContext, int shiftState) { }
    public void showInputView() { }
    public void hideKeyboard() { }
    public void reset() { }
    public boolean isFloating() { return false; }
    public KeyState getCurrentKey() { return null; }
}

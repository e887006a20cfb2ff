package com.torvodex.keyboard;

// SKELETON: the keyboard helper fills this in.
public interface KeyboardActionListener {
    void onKeyReleased(int keyCode, int numRepeats, boolean doSwipe);
    void onDeletePressed();
    void onKeyRepeat(int keyCode, boolean doSwipe);
    void onTextInput(String rawText);
    void onCursorMove(int cursorMovement);
    void onCodeInput(int code, int x, int y, boolean isKeyRepeat);
    void onSelectionExtend(int cursorMovement);
    void onRefreshRequest();
    boolean onLanguageKey(int direction);
}

package com.torvodex.keyboard;

/**
 * What MainKeyboardView reports of the touches on it (LatinIME implements it).
 */
public interface KeyboardActionListener {
    /**
     * A key's output is done: at the lift of a tap (numRepeats 0), at each auto-repeat of a held
     * delete (numRepeats 0, 1, 2...), or at the end of a swipe on space or delete (doSwipe).
     */
    void onKeyReleased(int keyCode, int numRepeats, boolean doSwipe);
    /** The finger left the delete key after swiping left from it: the selection goes. */
    void onDeletePressed();
    /** The key is held: each auto-repeat of delete, and once for a held shift. */
    void onKeyRepeat(int keyCode, boolean doSwipe);
    /** A key that outputs several characters. */
    void onTextInput(String rawText);
    /** Steps of a swipe along the space bar: negative to the left. */
    void onCursorMove(int cursorMovement);
    /** A character (positive) or a special key (KeyInfo.CODE_*), at view coordinates x, y. */
    void onCodeInput(int code, int x, int y, boolean isKeyRepeat);
    /** Steps of a swipe from the delete key: negative to the left. */
    void onSelectionExtend(int cursorMovement);
    /** The keyboard shows again after being hidden: the text may have moved, re-read the shift. */
    void onRefreshRequest();
    /** Long press on the language key or space: 1 asks for the input-method picker. */
    boolean onLanguageKey(int direction);
}

package com.torvodex.event;

/**
 * One key's output as LatinIME hands it to the input logic and the keyboard switcher: a character
 * (codePoint, keyCode 0), a special key (codePoint -1, keyCode one of the CODE_ values) or a text
 * (ofText, keyCode CODE_TEXT). Enter is the character '\n', space ' '.
 */
public final class KeyInfo {
    public static final int CODE_SHIFT = -1;
    /** Letters to symbols and back. */
    public static final int CODE_SWITCH = -2;
    /**
     * All special codes are negative, so none can equal a character; MainKeyboardView uppercases
     * only positive codes.
     */
    public static final int CODE_TEXT = -4;
    public static final int CODE_DELETE = -5;
    public static final int CODE_OPTIONS = -6;
    public static final int CODE_SWITCH_INPUT_METHOD = -7;
    public static final int CODE_LANGUAGE = -8;
    public static final int CODE_EMOJI = -9;
    /** The symbols keyboard's shift: LatinIME.fixKeyCode turns -1 into it off the letters. */
    public static final int CODE_SYMBOLS_SHIFT = -12;

    public final int codePoint;
    public final int keyCode;
    /** Where the key was touched, relative to the key. */
    public final int x;
    public final int y;
    public final boolean isRepeat;
    public final String text;

    private KeyInfo(int codePoint, int keyCode, int x, int y, boolean isRepeat, String text) {
        this.codePoint = codePoint;
        this.keyCode = keyCode;
        this.x = x;
        this.y = y;
        this.isRepeat = isRepeat;
        this.text = text;
    }

    /**
     * text stays null for a character or a special key.
     */
    public static KeyInfo create(int codePoint, int keyCode, int x, int y, boolean isRepeat) {
        return new KeyInfo(codePoint, keyCode, x, y, isRepeat, null);
    }

    /**
     * A text has no code point or touch position: codePoint -1, x and y 0, and it is never a
     * repeat.
     */
    public static KeyInfo ofText(String text, int keyCode) {
        return new KeyInfo(-1, keyCode, 0, 0, false, text);
    }
}

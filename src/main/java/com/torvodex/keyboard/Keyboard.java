package com.torvodex.keyboard;

import java.util.ArrayList;
import java.util.List;

/**
 * A built keyboard: keys in rows, placed in units of a tenth of the keyboard's width.
 * KeyboardLayoutSet builds them with row, key and chars.
 */
public final class Keyboard {
    public static final int LETTERS = 0;
    public static final int SYMBOLS = 1;
    public static final int SYMBOLS_SHIFTED = 2;

    public final int mode;
    public final List<Key> keys = new ArrayList<>();
    /**
     * Number of rows started; a key is filed under rows - 1 when it is added.
     */
    int rows;
    private float x;

    Keyboard(int mode) {
        this.mode = mode;
    }

    /** Starts a new row, its first key indent units from the left. */
    Keyboard row(float indent) {
        // Incremented first because key() files keys under rows - 1; a key added before any row()
        // would get row -1.
        rows++;
        x = indent;
        return this;
    }

    Keyboard key(float width, int code, String label, String text, int hint) {
        keys.add(new Key(code, label, text, hint, x, width, rows - 1));
        // x is the running left edge in tenths of the width. For example, the shift row ends at
        // 1.5 + 7 + 1.5 = 10.
        x += width;
        return this;
    }

    /** One key per character, one unit wide; hints (or null) gives each its long-press character. */
    Keyboard chars(String chars, String hints) {
        for (int i = 0; i < chars.length(); i++) {
            // hints, when not null, must be at least as long as chars. The label is the lowercase
            // character; shift is applied when drawing.
            key(1, chars.charAt(i), chars.substring(i, i + 1), null, hints == null ? 0 : hints.charAt(i));
        }
        return this;
    }

    public static final class Key {
        /** A character, or a KeyInfo.CODE_* special key (CODE_TEXT for a text key). */
        public final int code;
        public final String label;
        /** What a text key outputs, else null. */
        public final String text;
        /** The character a long press types (drawn small on the key), or 0. */
        public final int hint;
        final float x;
        final float width;
        final int row;

        Key(int code, String label, String text, int hint, float x, float width, int row) {
            this.code = code;
            this.label = label;
            this.text = text;
            this.hint = hint;
            this.x = x;
            this.width = width;
            this.row = row;
        }
    }
}

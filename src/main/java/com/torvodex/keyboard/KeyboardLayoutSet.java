package com.torvodex.keyboard;

import com.torvodex.latin.settings.CurrentSettings;

import java.util.HashMap;
import java.util.Map;

import static com.torvodex.event.KeyInfo.*;

/**
 * Builds the keyboards: QWERTY letters (a number row when showNumberRow is on, special
 * characters on the letter keys unless hideSpecialChars is on), the symbols and their shifted
 * page. Each is built once with the settings of that moment and kept until clearKeyboardCache().
 */
public final class KeyboardLayoutSet {
    /**
     * One string per letter row, matched by index. Each is as long as its row: 10, 9 and 7.
     */
    private static final String[] SPECIAL_CHARS = {"%\\|=[]<>{}", "@#$_&-+()", "*\"':;!?"};
    /**
     * Keyed by mode. A keyboard built here keeps the settings it was built with until the cache is
     * cleared.
     */
    private static final Map<Integer, Keyboard> cache = new HashMap<>();

    private KeyboardLayoutSet() {
    }

    /** The keyboard of the mode (Keyboard.LETTERS, SYMBOLS or SYMBOLS_SHIFTED). */
    public static Keyboard get(int mode, CurrentSettings settings) {
        Keyboard keyboard = cache.get(mode);
        if (keyboard == null) {
            // Any mode other than LETTERS and SYMBOLS_SHIFTED builds the plain symbols page.
            keyboard = mode == Keyboard.LETTERS ? letters(settings) : symbols(mode == Keyboard.SYMBOLS_SHIFTED);
            cache.put(mode, keyboard);
        }
        return keyboard;
    }

    /** Called when a setting the layouts are built with changes: the next keyboard is built anew. */
    public static void clearKeyboardCache() {
        cache.clear();
    }

    private static Keyboard letters(CurrentSettings settings) {
        final Keyboard keyboard = new Keyboard(Keyboard.LETTERS);
        if (settings.showNumberRow) {
            keyboard.row(0).chars("1234567890", null);
        }
        // new String[3] holds nulls, which chars() reads as no hints.
        final String[] hints = settings.hideSpecialChars ? new String[3] : SPECIAL_CHARS;
        keyboard.row(0).chars("qwertyuiop", hints[0]);
        // Indented half a unit: nine keys, 0.5 + 9 + 0.5 = 10 units.
        keyboard.row(0.5f).chars("asdfghjkl", hints[1]);
        keyboard.row(0).key(1.5f, CODE_SHIFT, "\u21e7", null, 0).chars("zxcvbnm", hints[2])
                .key(1.5f, CODE_DELETE, "\u232b", null, 0);
        // Bottom row: 1.4 + 1 + 1, then comma 1, space 3.2, period 1 and enter 1.4, for 10 units.
        return bottomRow(keyboard.row(0).key(1.4f, CODE_SWITCH, "?123", null, 0)
                .key(1, CODE_EMOJI, "\u263a", null, 0).key(1, CODE_LANGUAGE, "\ud83c\udf10", null, 0));
    }

    private static Keyboard symbols(boolean shifted) {
        final Keyboard keyboard = new Keyboard(shifted ? Keyboard.SYMBOLS_SHIFTED : Keyboard.SYMBOLS);
        // Both pages have ten one-unit keys in each of their first two rows.
        keyboard.row(0).chars(shifted ? "~`|\u2022\u221a\u03c0\u00f7\u00d7\u00b6\u2206" : "1234567890", null);
        keyboard.row(0).chars(shifted ? "\u00a3\u00a2\u20ac\u00a5^\u00b0={}\\" : "@#$_&-+()/", null);
        // This keeps CODE_SHIFT (-1); LatinIME.fixKeyCode makes it CODE_SYMBOLS_SHIFT because this
        // is not the letters keyboard.
        keyboard.row(0).key(1.5f, CODE_SHIFT, shifted ? "?123" : "=\\<", null, 0);
        if (shifted) {
            // Shifted row: 1.5 + 6 + 1 + 1.5 = 10 units. The text key outputs the same text as its
            // label.
            keyboard.chars("%\u00a9\u00ae\u2122[]", null).key(1, CODE_TEXT, ":-)", ":-)", 0);
        } else {
            keyboard.chars("*\"':;!?", null);
        }
        keyboard.key(1.5f, CODE_DELETE, "\u232b", null, 0);
        return bottomRow(keyboard.row(0).key(1.4f, CODE_SWITCH, "ABC", null, 0)
                .key(1, CODE_OPTIONS, "\u2699", null, 0).key(1, CODE_SWITCH_INPUT_METHOD, "\u2328", null, 0));
    }

    /** The rest of the bottom row: comma, space, period and enter. */
    private static Keyboard bottomRow(Keyboard keyboard) {
        // Space is code ' ' with an empty label; enter is code '\n'.
        return keyboard.chars(",", null).key(3.2f, ' ', "", null, 0).chars(".", null)
                .key(1.4f, '\n', "\u23ce", null, 0);
    }
}

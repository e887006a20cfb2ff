package com.torvodex.keyboard;

/**
 * The keyboard the switcher shows, as LatinIME.fixKeyCode asks: keyInfo.isActive() is true on the
 * letters keyboard, whose shift is -1 (elsewhere the shift key means -12).
 */
public final class KeyState {
    public final Info keyInfo;

    /**
     * A snapshot of the mode; later switches do not change it.
     */
    KeyState(int mode) {
        keyInfo = new Info(mode);
    }

    public static final class Info {
        private final int mode;

        Info(int mode) {
            this.mode = mode;
        }

        /**
         * True only for letters; both symbols pages are inactive.
         */
        public boolean isActive() {
            return mode == Keyboard.LETTERS;
        }
    }
}

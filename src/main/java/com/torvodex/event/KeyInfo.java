package com.torvodex.event;

// SKELETON: the keyboard helper fills this in.
public final class KeyInfo {
    public final int codePoint;
    public final int keyCode;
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

    public static KeyInfo create(int codePoint, int keyCode, int x, int y, boolean isRepeat) {
        return new KeyInfo(codePoint, keyCode, x, y, isRepeat, null);
    }

    public static KeyInfo ofText(String text, int keyCode) {
        return new KeyInfo(-1, keyCode, 0, 0, false, text);
    }
}

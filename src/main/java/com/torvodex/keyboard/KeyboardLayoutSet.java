package com.torvodex.keyboard;

// SKELETON: the keyboard helper fills this in.
public final class KeyboardLayoutSet {
    public static void clearKeyboardCache() {
    }
}

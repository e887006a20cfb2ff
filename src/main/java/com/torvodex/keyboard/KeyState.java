package com.torvodex.keyboard;

// SKELETON: the keyboard helper fills this in.
public final class KeyState {
    public final Info keyInfo = new Info();

    public static final class Info {
        public boolean isActive() {
            return true;
        }
    }
}

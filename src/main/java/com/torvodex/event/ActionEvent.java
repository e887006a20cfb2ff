package com.torvodex.event;

// SKELETON: the keyboard helper fills this in.
public final class ActionEvent {
    private final int action;

    public ActionEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}

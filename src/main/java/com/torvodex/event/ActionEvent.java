package com.torvodex.event;

/**
 * What the input logic asks of the keyboard after an event: 1 refresh it now (its shift follows
 * the text), 2 update its shift a little later (deletes, which come in bursts), 0 nothing.
 */
public final class ActionEvent {
    /**
     * One of 0, 1 or 2, as listed above; nothing here checks the range.
     */
    private final int action;

    public ActionEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}

package com.torvodex.listener;

/**
 * Hears the suggestion connection's status: 0 clears the message, 1 carries one to show.
 */
public interface StatusListener {
    /**
     * status is boxed, so compare by value; == on Integer compares references.
     */
    void onStatusChanged(Integer status, String message);
}

package com.torvodex;

// SKELETON: the suggestions helper fills this in.
public final class ChangeSender {
    public static void sendPending(WebSocketSyncManager engine) { }
}

package com.torvodex;

// SKELETON: the suggestions helper fills this in.
public final class SelectionNotifier {
    public static void notifyChange(WebSocketSyncManager engine) { }
}

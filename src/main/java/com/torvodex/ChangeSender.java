package com.torvodex;

import com.torvodex.latin.NoInputConnectionException;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

/**
 * Sends the editor's text to the suggestion server as a change set against the text last sent.
 */
public final class ChangeSender {
    /**
     * One differ serves every send; send runs only from a Runnable posted to the main thread.
     */
    private static final DiffMatchPatch DIFFER = new DiffMatchPatch();

    private ChangeSender() {
    }

    /**
     * Only on an open socket, on the main thread. While the last change set waits for its
     * acknowledgement (sendState 1) it tries again later. Stored segments follow the edit first;
     * a change set goes out when the text changed or ignores/removals are queued.
     */
    public static void sendPending(final WebSocketSyncManager engine) {
        // After the caller: called from inside updateTextIfChanged (a dropped segment queues its
        // id), it would move the stored segments through the same edit again.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                send(engine);
            }
        });
    }

    /**
     * Order matters: updateTextIfChanged moves the stored segments through the edit before the
     * text is compared and diffed below.
     */
    private static void send(WebSocketSyncManager engine) {
        if (engine.socket == null || !engine.socket.isOpen()) {
            return;
        }
        // A change set is still unacknowledged. Rather than send on top of it, this goes back
        // through the debounced notifier.
        if (engine.sendState == 1) {
            SelectionNotifier.notifyChange(engine);
            return;
        }
        final String raw;
        try {
            raw = engine.ime.getCurrentText();
        } catch (NoInputConnectionException e) {
            return;
        }
        final String normalized = engine.normalizeText(raw);
        engine.updateTextIfChanged(raw, normalized);
        // Sent even with unchanged text when hasPendingChanges is set, so queued ignores and
        // removals go out with no text edits.
        if (!normalized.equals(engine.getCurrentText()) || engine.hasPendingChanges) {
            engine.sendChanges(normalized, raw, DIFFER.diffMain(engine.getCurrentText(), normalized));
        }
    }
}

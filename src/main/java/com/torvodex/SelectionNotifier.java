package com.torvodex;

/**
 * Hears every selection change of the editor and sends the text once the changes pause.
 */
public final class SelectionNotifier {
    /** How long after the first change of a burst the text is sent. */
    static final int DELAY_MILLIS = 400;

    private SelectionNotifier() {
    }

    /**
     * Posts one send DELAY_MILLIS later unless one is already waiting; a reset of the engine
     * (clearDelay) in the meantime cancels it.
     */
    public static void notifyChange(final WebSocketSyncManager engine) {
        // A send is already scheduled and this change rides on it, so a burst yields one send.
        if (engine.delayPending) {
            return;
        }
        engine.postDelayedRun(new Runnable() {
            @Override
            public void run() {
                // Checked again because a reset (clearDelay) may have run since the post.
                if (engine.delayPending) {
                    engine.clearDelay();
                    ChangeSender.sendPending(engine);
                }
            }
        }, DELAY_MILLIS);
    }
}

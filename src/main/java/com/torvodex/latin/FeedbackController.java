package com.torvodex.latin;

import android.content.Context;
import android.view.View;

import com.torvodex.latin.settings.CurrentSettings;

// SKELETON: the settings helper fills this in.
public final class FeedbackController {
    private static final FeedbackController INSTANCE = new FeedbackController();

    public static void init(Context context) { }
    public static FeedbackController getInstance() { return INSTANCE; }
    public boolean hasVibrator() { return false; }
    public void vibrate(int milliseconds) { }
    public void performHaptic(View view) { }
    public void playSound(int keyCode) { }
    public void onRingerChanged() { }
    public void applySettings(CurrentSettings settings) { }
}

package com.torvodex.latin;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;

import com.torvodex.latin.settings.CurrentSettings;
import com.torvodex.support.AppContext;

/**
 * Key sounds (the system's key-click effects at the stored volume) and vibration (the stored
 * duration), as the current settings have them. Sounds play only while the ringer is normal.
 */
public final class FeedbackController {
    /**
     * The single instance lives for the process; init fills in its services, and until then sounds
     * and vibration do nothing.
     */
    private static final FeedbackController INSTANCE = new FeedbackController();
    private AudioManager audioManager;
    private Vibrator vibrator;
    private boolean ringerNormal;
    private boolean soundOn;
    private float volume;
    private boolean vibrateOn;
    private int vibrationDuration;

    private FeedbackController() {
    }

    /**
     * Can run again. The services are fetched anew each time and the ringer mode is read at once.
     */
    public static void init(Context context) {
        final Context app = AppContext.get(context);
        INSTANCE.audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        INSTANCE.vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Key sounds follow the ringer mode from the start, before any change is reported.
        INSTANCE.onRingerChanged();
    }

    public static FeedbackController getInstance() {
        return INSTANCE;
    }

    public boolean hasVibrator() {
        return vibrator != null && vibrator.hasVibrator();
    }

    public void vibrate(int milliseconds) {
        // Without a vibrator service the call does nothing.
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }

    /**
     * The vibration of a key press, when vibration is on. The view is not used: the duration is
     * the stored one.
     */
    public void performHaptic(View view) {
        if (vibrateOn) {
            vibrate(vibrationDuration);
        }
    }

    /**
     * The key-click effect for the key: -5 delete, 10 enter, 32 space, any other the standard one.
     */
    public void playSound(int keyCode) {
        // Silent and vibrate ringer modes mute key sounds even when sound is on. ringerNormal is
        // only true with an audio manager, so it is non-null below.
        if (!soundOn || !ringerNormal) {
            return;
        }
        final int effect;
        switch (keyCode) {
            case -5:
                effect = AudioManager.FX_KEYPRESS_DELETE;
                break;
            case 10:
                effect = AudioManager.FX_KEYPRESS_RETURN;
                break;
            case 32:
                effect = AudioManager.FX_KEYPRESS_SPACEBAR;
                break;
            default:
                effect = AudioManager.FX_KEYPRESS_STANDARD;
        }
        // The volume is the stored 0..1 value.
        audioManager.playSoundEffect(effect, volume);
    }

    public void onRingerChanged() {
        ringerNormal = audioManager != null
                && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Takes a copy of the values, so later setting changes need another call.
     */
    public void applySettings(CurrentSettings settings) {
        soundOn = settings.soundOn;
        volume = settings.keypressSoundVolume;
        vibrateOn = settings.vibrateOn;
        vibrationDuration = settings.keypressVibrationDuration;
    }
}

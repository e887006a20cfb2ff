/*
 * Checks that a key release plays the key-click sound at the stored volume and vibrates for the
 * stored time, and that a silent ringer mode stops the sound. A Robolectric shadow of AudioManager
 * logs each effect with its volume, because the stock shadow keeps no record. The preferences are
 * written after ImeHost.start, so the test depends on them being read when a key is released
 * rather than at startup.
 */
package com.torvodex.latin;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;

import com.torvodex.ImeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.List;

/** Job 5: key sounds and vibration as the stored preferences have them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeedbackTest.RecordingAudioManager.class)
public class FeedbackTest {
    /** Records the key-click effects played (ShadowAudioManager keeps none). */
    @Implements(AudioManager.class)
    public static class RecordingAudioManager extends ShadowAudioManager {
        /**
         * Static because Robolectric builds shadow instances itself; the test clears it first so
         * earlier runs leave no entries.
         */
        static final List<String> played = new ArrayList<>();

        @Implementation
        protected void playSoundEffect(int effect, float volume) {
            // Each entry is effect@volume, for example the spacebar click at 0.3.
            played.add(effect + "@" + volume);
        }
    }

    @Test
    public void keyPressSoundsAtTheStoredVolumeAndVibratesForTheStoredDuration() {
        RecordingAudioManager.played.clear();
        final ImeHost host = ImeHost.start(InputType.TYPE_CLASS_TEXT);
        PreferenceManager.getDefaultSharedPreferences(host.ime).edit().putBoolean("sound_on", true)
                .putFloat("pref_keypress_sound_volume", 0.3f)
                .putInt("pref_vibration_duration_settings", 40).apply();

        // Code 32 is space, which picks the spacebar effect.
        host.ime.onKeyReleased(32, 0, false);
        assertEquals("[" + AudioManager.FX_KEYPRESS_SPACEBAR + "@0.3]", RecordingAudioManager.played.toString());
        assertEquals(40, Shadows.shadowOf((Vibrator) host.ime.getSystemService(Context.VIBRATOR_SERVICE))
                .getMilliseconds());

        ((AudioManager) host.ime.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // The broadcast tells the IME of the new ringer mode; idle delivers it before the next
        // key.
        host.ime.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        ImeHost.idle();
        host.ime.onKeyReleased(-5, 0, false);
        // The size stays at 1, so the delete key under a silent ringer played nothing.
        assertEquals(1, RecordingAudioManager.played.size());
    }
}

/*
 * Builds the advanced settings screen from an XML resource and attaches callbacks to its slider
 * and color dialogs, each of which reads and writes one SharedPreferences key. onCreate inflates
 * the screen, initializes the feedback controller, removes entries the device or API level cannot
 * support, computes enabled states, then wires each dialog. Every setup method returns early when
 * its preference is absent, which covers the vibration entry when it has been removed. On every
 * preference change, onSharedPreferenceChanged clears the keyboard cache for two layout keys and
 * recomputes which entries are enabled. Slider callbacks convert between stored units and integer
 * progress, for example float fractions to whole percentages.
 */
package com.torvodex.latin.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;

import com.torvodex.R;
import com.torvodex.keyboard.KeyboardLayoutSet;
import com.torvodex.keyboard.KeyboardSettingsLoader;
import com.torvodex.latin.FeedbackController;

public final class AdvancedSettingsFragment extends PreferenceBaseFragment {

    /**
     * Rerun on every preference change, so each condition must be recomputable from the stored
     * values alone.
     */
    private void updateEnabledStates() {
        final SharedPreferences prefs = getSharedPreferences();
        final Resources res = getResources();
        // Each slider is enabled only while its feature's switch, as read through
        // PreferenceValues, is on.
        setPreferenceEnabled("pref_vibration_duration_settings",
                PreferenceValues.isVibrateEnabled(prefs, res));
        setPreferenceEnabled("pref_keypress_sound_volume",
                PreferenceValues.isSoundOn(prefs, res));
        // Theme ids 5 and 6 disable the color picker; every other id, including ones not listed
        // here, leaves it enabled.
        final int themeId = KeyboardSettingsLoader.fromPreferences(prefs).themeId;
        setPreferenceEnabled("pref_keyboard_color",
                themeId != 5 && themeId != 6);
    }

    private void setupLongpressTimeout() {
        final SharedPreferences prefs = getSharedPreferences();
        final Resources res = getResources();
        final SeekBarDialogPreference longpressTimeout = (SeekBarDialogPreference) findPreference(
                "pref_key_longpress_timeout");
        // A missing entry skips the wiring instead of failing on the setCallbacks call.
        if (longpressTimeout == null) {
            return;
        }
        longpressTimeout.setCallbacks(new SeekBarDialogPreference.SeekBarCallbacks() {
            @Override
            public int readValue(String key) {
                // The slider works in milliseconds directly, so the stored int and the progress
                // are the same value with no conversion.
                return PreferenceValues.readLongPressTimeout(prefs, res);
            }

            @Override
            public void writeDefaultValue(String key) {
                // Removing the key leaves no stored value, so later reads get whatever fallback
                // PreferenceValues applies.
                prefs.edit().remove(key).apply();
            }

            @Override
            public void writeValue(int progress, String key) {
                prefs.edit().putInt(key, progress).apply();
            }

            @Override
            public int readDefaultValue(String key) {
                return PreferenceValues.readDefaultLongPressTimeout(res);
            }

            // This slider gives no preview, so the method is left empty.
            @Override
            public void feedbackValue(int progress) {
            }

            @Override
            public String getValueText(int progress) {
                return res.getString(
                        R.string.abbreviation_unit_milliseconds, progress);
            }
        });
    }

    private void setupKeyboardColor() {
        ColorDialogPreference colorDialog = (ColorDialogPreference) findPreference("pref_keyboard_color");
        if (colorDialog == null) {
            return;
        }
        final SharedPreferences prefs = getSharedPreferences();
        // The callbacks capture the application context, not the activity, for reading the color.
        final Context context = getActivity().getApplicationContext();
        colorDialog.setCallbacks(new ColorDialogPreference.ColorCallbacks() {
            @Override
            public int readValue(String key) {
                return PreferenceValues.readKeyboardColor(prefs, context);
            }

            @Override
            public void writeDefaultValue(String key) {
                // Reset goes through PreferenceValues instead of removing the key directly here.
                PreferenceValues.removeKeyboardColor(prefs);
            }

            @Override
            public void writeValue(int color, String key) {
                prefs.edit().putInt(key, color).apply();
            }
        });
    }

    private void setupKeyboardHeight() {
        final SeekBarDialogPreference keyboardHeight = (SeekBarDialogPreference) findPreference("pref_keyboard_height");
        if (keyboardHeight == null) {
            return;
        }
        final SharedPreferences prefs = getSharedPreferences();
        final Resources res = getResources();
        keyboardHeight.setCallbacks(new SeekBarDialogPreference.SeekBarCallbacks() {
            @Override
            public int readValue(String key) {
                // Height is stored as a float scale and shown as a whole percent, with 1.0f passed
                // as the fallback scale. A stored 0.85 reads back as 85, and the fallback reads as
                // 100.
                return toPercent(
                        PreferenceValues.readKeyboardHeight(prefs, 1.0f));
            }

            @Override
            public void writeDefaultValue(String key) {
                prefs.edit().remove(key).apply();
            }

            @Override
            public void writeValue(int progress, String key) {
                // Slider progress 85 is written as 0.85f. Both directions use the same factor of
                // 100, so a value round-trips.
                prefs.edit().putFloat(key, toFraction(progress)).apply();
            }

            @Override
            public int readDefaultValue(String key) {
                return toPercent(1.0f);
            }

            @Override
            public void feedbackValue(int progress) {
            }

            @Override
            public String getValueText(int progress) {
                // Negative progress gets the system default label instead of a percent.
                if (progress < 0) {
                    return res.getString(R.string.settings_system_default);
                }
                return res.getString(R.string.abbreviation_unit_percent,
                        progress);
            }

            // Math.round turns a scale like 0.857 into 86 rather than dropping it to 85.
            private int toPercent(final float scale) {
                return Math.round(scale * 100.0f);
            }

            private float toFraction(final int percent) {
                return percent / 100.0f;
            }
        });
    }

    private void setupKeypressVolume() {
        final SeekBarDialogPreference keypressVolume = (SeekBarDialogPreference) findPreference(
                "pref_keypress_sound_volume");
        if (keypressVolume == null) {
            return;
        }
        final SharedPreferences prefs = getSharedPreferences();
        final Resources res = getResources();
        // The AudioManager is fetched once here and reused by every preview played from this
        // slider.
        final AudioManager am = (AudioManager) getActivity()
                .getSystemService(Context.AUDIO_SERVICE);
        keypressVolume.setCallbacks(new SeekBarDialogPreference.SeekBarCallbacks() {
            @Override
            public int readValue(String key) {
                // Volume uses the same percent scale as height, but its toPercent below truncates
                // instead of rounding.
                return toPercent(
                        PreferenceValues.readKeypressSoundVolume(prefs, res));
            }

            @Override
            public void writeDefaultValue(String key) {
                prefs.edit().remove(key).apply();
            }

            @Override
            public void writeValue(int progress, String key) {
                prefs.edit().putFloat(key, toFraction(progress)).apply();
            }

            @Override
            public int readDefaultValue(String key) {
                return toPercent(
                        PreferenceValues.readDefaultKeypressSoundVolume(res));
            }

            // Each preview plays the standard keypress effect at the chosen level as a fraction,
            // so progress 40 plays at 0.4f.
            @Override
            public void feedbackValue(int progress) {
                // play test sound
                am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, toFraction(progress));
            }

            @Override
            public String getValueText(int progress) {
                if (progress < 0) {
                    return res.getString(R.string.settings_system_default);
                }
                // Volume is shown as a bare number with no unit, unlike height's percent text.
                return Integer.toString(progress);
            }

            private int toPercent(final float scale) {
                // The cast truncates toward zero, so 0.257f gives 25 here, where height's
                // Math.round gives 26.
                return (int) (scale * 100);
            }

            private float toFraction(final int percent) {
                return percent / 100f;
            }
        });
    }

    private void setupVibrationDuration() {
        final SeekBarDialogPreference vibrationDuration = (SeekBarDialogPreference) findPreference("pref_vibration_duration_settings");
        if (vibrationDuration == null) {
            return;
        }
        final SharedPreferences prefs = getSharedPreferences();
        final Resources res = getResources();

        vibrationDuration.setCallbacks(new SeekBarDialogPreference.SeekBarCallbacks() {

            @Override
            public int readValue(String key) {
                // Duration, like the long-press timeout, is kept as a plain int, so no conversion
                // is needed.
                return PreferenceValues.readKeypressVibrationDuration(prefs, res);
            }

            @Override
            public void writeDefaultValue(String key) {
                prefs.edit().remove(key).apply();
            }

            @Override
            public void writeValue(int progress, String key) {
                prefs.edit().putInt(key, progress).apply();
            }

            @Override
            public int readDefaultValue(String key) {
                return PreferenceValues.readDefaultKeypressVibrationDuration(res);
            }

            // The test vibration is passed the raw slider value, the same number the label shows
            // in milliseconds.
            @Override
            public void feedbackValue(int progress) {
                // play test vibrate
                FeedbackController.getInstance().vibrate(progress);
            }

            @Override
            public String getValueText(int progress) {
                if (progress < 0) {
                    return res.getString(R.string.settings_system_default);
                }
                return res.getString(
                        R.string.abbreviation_unit_milliseconds, progress);
            }
        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_screen_advanced);

        // The controller must be initialized before getInstance is used just below.
        FeedbackController.init(getActivity());

        // Without a vibrator the duration entry is removed, and setupVibrationDuration then finds
        // no preference and returns early.
        if (!FeedbackController.getInstance().hasVibrator()) {
            removePreference("pref_vibration_duration_settings");
        }

        // The navigation bar color option is only offered on API 28 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            removePreference("pref_matching_navbar_color");
        }

        // Enabled states are computed from values already stored, before any dialog is wired.
        updateEnabledStates();

        setupVibrationDuration();
        setupKeypressVolume();
        setupLongpressTimeout();
        setupKeyboardHeight();
        setupKeyboardColor();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs,
                                          final String key) {
        // Both layout keys take the same cache-clearing path; any other key only refreshes the
        // enabled states.
        if (key.equals("pref_hide_special_chars")) {
            KeyboardLayoutSet.clearKeyboardCache();
        }
        if (key.equals("pref_show_number_row")) {
            KeyboardLayoutSet.clearKeyboardCache();
        }
        // This runs for every key, since one change can affect the vibration, volume or color
        // entry.
        updateEnabledStates();
    }
}

package com.torvodex.latin.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

// SKELETON: the settings helper fills this in.
public final class SeekBarDialogPreference extends DialogPreference {
    public interface SeekBarCallbacks {
        void writeValue(int value, String key);
        void writeDefaultValue(String key);
        int readValue(String key);
        int readDefaultValue(String key);
        String getValueText(int value);
        void feedbackValue(int value);
    }

    public SeekBarDialogPreference(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setCallbacks(SeekBarCallbacks callbacks) { }
}

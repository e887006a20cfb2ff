package com.torvodex.latin.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

// SKELETON: the settings helper fills this in.
public final class ColorDialogPreference extends DialogPreference {
    public interface ColorCallbacks {
        int readValue(String key);
        void writeDefaultValue(String key);
        void writeValue(int value, String key);
    }

    public ColorDialogPreference(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setCallbacks(ColorCallbacks callbacks) { }
}

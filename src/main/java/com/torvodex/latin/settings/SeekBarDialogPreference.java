/*
 * A preference whose dialog edits one integer with a SeekBar, leaving storage, defaults and
 * display text to a SeekBarCallbacks object. setCallbacks must run before the summary is shown or
 * the dialog opens, because showSummary, onBindDialogView and the listeners use callbacks with no
 * null check. The bar runs from 0 to max - min, so each read subtracts min and each write adds it
 * back.
 */
package com.torvodex.latin.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvodex.R;

/**
 * A dialog with a seek bar from android:min to android:max over the value the callbacks read;
 * OK writes the chosen value, Default resets it. The summary shows the value.
 */
public final class SeekBarDialogPreference extends DialogPreference
        implements SeekBar.OnSeekBarChangeListener {
    /**
     * Each method is keyed by the preference key; feedbackValue is called only while the user
     * drags the bar.
     */
    public interface SeekBarCallbacks {
        void writeValue(int value, String key);
        void writeDefaultValue(String key);
        int readValue(String key);
        int readDefaultValue(String key);
        String getValueText(int value);
        void feedbackValue(int value);
    }

    private final int min;
    private final int max;
    private SeekBarCallbacks callbacks;
    private TextView valueView;
    private SeekBar seekBar;

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray indexes follow this attribute array, so 0 is max and 1 is min; when an
        // attribute is missing, the range is 0..100.
        final TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] {android.R.attr.max, android.R.attr.min});
        max = a.getInt(0, 100);
        min = a.getInt(1, 0);
        a.recycle();
        setDialogLayoutResource(R.layout.seek_bar_dialog);
    }

    public void setCallbacks(SeekBarCallbacks callbacks) {
        this.callbacks = callbacks;
        showSummary();
    }

    private void showSummary() {
        setSummary(callbacks.getValueText(callbacks.readValue(getKey())));
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        valueView = view.findViewById(R.id.seek_bar_dialog_value);
        seekBar = view.findViewById(R.id.seek_bar_dialog_bar);
        final int value = callbacks.readValue(getKey());
        // SeekBar always starts at 0, so the range is shifted: with min 10 and max 50, the bar
        // runs 0..40.
        seekBar.setMax(max - min);
        // A stored value outside min..max is clamped before the shift, so 70 becomes progress 40.
        seekBar.setProgress(Math.max(min, Math.min(max, value)) - min);
        // The listener is attached after setProgress, so the starting position does not fire
        // feedback.
        seekBar.setOnSeekBarChangeListener(this);
        valueView.setText(callbacks.getValueText(value));
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The preference itself is the listener, so Default also reaches onClick, as
        // BUTTON_NEUTRAL.
        builder.setNeutralButton(R.string.button_default, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The progress is shifted back by min: progress 40 with min 10 stores 50.
            callbacks.writeValue(seekBar.getProgress() + min, getKey());
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            callbacks.writeDefaultValue(getKey());
        }
        // This runs for every button, cancel included, so the summary matches whatever is stored
        // afterwards.
        showSummary();
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        valueView.setText(callbacks.getValueText(progress + min));
        // A change made in code only updates the text.
        if (fromUser) {
            callbacks.feedbackValue(progress + min);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}

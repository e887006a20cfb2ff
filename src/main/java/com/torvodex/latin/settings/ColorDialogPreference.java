/*
 * Edits one stored colour in a dialog. When the dialog is bound, it reads the colour through the
 * callbacks and sets the red, green and blue seek bars from it. Every later move of a bar repaints
 * the value view from the bars. The callbacks own the storage, keyed by the preference's key: the
 * positive button writes the bars' colour, and the neutral button writes the default.
 */
package com.torvodex.latin.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvodex.R;
import com.torvodex.latin.utils.ColorUtils;

/**
 * A dialog choosing a colour with red, green and blue seek bars, shown filled with it and as
 * #RRGGBB; OK writes it, Default resets it.
 */
public final class ColorDialogPreference extends DialogPreference
        implements SeekBar.OnSeekBarChangeListener {
    /**
     * Storage of the colour under a preference key. setCallbacks must be called before the dialog
     * is bound, because binding reads through it.
     */
    public interface ColorCallbacks {
        int readValue(String key);
        void writeDefaultValue(String key);
        void writeValue(int value, String key);
    }

    private ColorCallbacks callbacks;
    private TextView valueView;
    private SeekBar red;
    private SeekBar green;
    private SeekBar blue;

    public ColorDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.color_dialog);
    }

    public void setCallbacks(ColorCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        valueView = view.findViewById(R.id.color_dialog_value);
        red = view.findViewById(R.id.color_dialog_red);
        green = view.findViewById(R.id.color_dialog_green);
        blue = view.findViewById(R.id.color_dialog_blue);
        final int color = callbacks.readValue(getKey());
        red.setProgress(Color.red(color));
        green.setProgress(Color.green(color));
        blue.setProgress(Color.blue(color));
        // Listeners are attached only after the bars hold the stored colour, so restoring it
        // doesn't repaint three times; showColor then paints once.
        red.setOnSeekBarChangeListener(this);
        green.setOnSeekBarChangeListener(this);
        blue.setOnSeekBarChangeListener(this);
        showColor();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setNeutralButton(R.string.button_default, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button, such as negative, writes nothing.
        super.onClick(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            callbacks.writeValue(getColor(), getKey());
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            callbacks.writeDefaultValue(getKey());
        }
    }

    private int getColor() {
        // Color.rgb gives an opaque colour, so any alpha in the stored value is dropped when it is
        // written back.
        return Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress());
    }

    private void showColor() {
        final int color = getColor();
        valueView.setBackgroundColor(color);
        valueView.setTextColor(ColorUtils.isLight(color) ? Color.BLACK : Color.WHITE);
        // The mask drops alpha before formatting: bars at 255, 128 and 0 give 0xFFFF8000, which is
        // shown as #FF8000.
        valueView.setText(String.format("#%06X", color & 0xFFFFFF));
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        showColor();
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}

/*
 * A preference row that shows a light and a dark keyboard image and lets the user pick one.
 * onCreateView inflates the custom layout and stores the parent's context, which onBindView and
 * the click handlers later use to load drawables. onBindView finds the four image views, attaches
 * click handlers, and marks the current choice from the stored theme id. A click moves the
 * highlight, sets the static selectedIndex and reports 0 for light or 1 for dark to the static
 * listener. The listener and the index are static, so every instance shares them.
 */
package com.torvodex.latin.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.torvodex.R;
import com.torvodex.keyboard.KeyboardSettingsLoader;

public class KeyboardImagePreference extends Preference {

    /**
     * The callback receives the clicked row and its mode value, 0 for light or 1 for dark.
     */
    public interface OnModeSelectedListener {
        void onModeSelected(KeyboardImagePreference preference, int value);
    }

    private ImageView lightImage;
    private ImageView darkImage;
    private ImageView lightSelectView;
    private ImageView darkSelectView;
    
    /**
     * Because the listener is static, one set by any code serves every instance. While it is null,
     * clicks only change the display.
     */
    public static OnModeSelectedListener listener;

    /**
     * Shared across instances, where 0 means light and 1 means dark, matching the values sent to
     * the listener.
     */
    public static int selectedIndex = 0;

    /**
     * Set in onCreateView from the parent, and null until then.
     */
    public Context context;

    public KeyboardImagePreference(Context context) {
        this(context, null);
    }

    public KeyboardImagePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardImagePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the check mark and border on the light image, clears them from the dark one, then
     * notifies. onDarkSelected mirrors this with value 1.
     */
    private void onLightSelected(View view) {
        selectedIndex = 0;
        darkSelectView.setVisibility(View.GONE);
        lightSelectView.setVisibility(View.VISIBLE);
        lightImage.setBackground(ContextCompat.getDrawable(context, R.drawable.keyboard_border));
        darkImage.setBackground(null);
        notifyListener(0);
    }

    private void onDarkSelected(View view) {
        selectedIndex = 1;
        darkSelectView.setVisibility(View.VISIBLE);
        lightSelectView.setVisibility(View.GONE);
        darkImage.setBackground(ContextCompat.getDrawable(context, R.drawable.keyboard_border));
        lightImage.setBackground(null);
        notifyListener(1);
    }

    /**
     * Public, so code outside the click handlers can also report a value.
     */
    public void notifyListener(int value) {
        if(listener != null) {
            listener.onModeSelected(this, value);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        darkSelectView = view.findViewById(R.id.imgDarkKeyboardSelect);
        lightSelectView = view.findViewById(R.id.imgLightKeyboardSelect);

        lightImage = view.findViewById(R.id.imgLight);
        lightImage.setOnClickListener(this::onLightSelected);

        darkImage = view.findViewById(R.id.imgDark);
        darkImage.setOnClickListener(this::onDarkSelected);

        // Ids 1 and 2 use the bordered images and ids 3 and 4 the borderless ones, with odd ids
        // selecting light and even ids dark. Any other id leaves the layout's images and the
        // previous selectedIndex unchanged.
        if(KeyboardSettingsLoader.fromContext(context).themeId == 1) {
            selectedIndex = 0;
            darkSelectView.setVisibility(View.GONE);
            lightSelectView.setVisibility(View.VISIBLE);
            lightImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_keyboard_light_numrow));
            darkImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_keyboard_dark_numrow));
            lightImage.setBackground(ContextCompat.getDrawable(context, R.drawable.keyboard_border));
            darkImage.setBackground(null);
        } else if(KeyboardSettingsLoader.fromContext(context).themeId == 2) {
            selectedIndex = 1;
            darkSelectView.setVisibility(View.VISIBLE);
            lightSelectView.setVisibility(View.GONE);
            darkImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_keyboard_dark_numrow));
            lightImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_keyboard_light_numrow));
            darkImage.setBackground(ContextCompat.getDrawable(context, R.drawable.keyboard_border));
            lightImage.setBackground(null);
        } else if(KeyboardSettingsLoader.fromContext(context).themeId == 3) {
            selectedIndex = 0;
            darkSelectView.setVisibility(View.GONE);
            lightSelectView.setVisibility(View.VISIBLE);
            lightImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_keyboard_light_no_border_numrow));
            darkImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_keyboard_dark_no_border_numrow));
            lightImage.setBackground(ContextCompat.getDrawable(context, R.drawable.keyboard_border));
            darkImage.setBackground(null);
        } else if(KeyboardSettingsLoader.fromContext(context).themeId == 4) {
            selectedIndex = 1;
            darkSelectView.setVisibility(View.VISIBLE);
            lightSelectView.setVisibility(View.GONE);
            darkImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_keyboard_dark_no_border_numrow));
            lightImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_keyboard_light_no_border_numrow));
            darkImage.setBackground(ContextCompat.getDrawable(context, R.drawable.keyboard_border));
            lightImage.setBackground(null);
        }

    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        final LayoutInflater inflater =
                (LayoutInflater)getContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        // The context is captured here because onBindView, which Android calls after the view is
        // created, uses it to load drawables.
        this.context = parent.getContext();

        View view = inflater.inflate(R.layout.activity_customization, parent, false);

        return view;
    }
}

package com.torvodex.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: the keyboard helper fills this in.
public class MainKeyboardView extends View {
    public MainKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getKeyX(int x) {
        return x;
    }

    public int getKeyY(int y) {
        return y;
    }

    public boolean isGestureActive() {
        return false;
    }

    public void dismissPopups() {
    }
}

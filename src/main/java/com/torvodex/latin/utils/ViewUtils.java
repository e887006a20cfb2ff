/*
 * Static helpers that change a window's or view's layout params in place and reapply them. They do
 * nothing when there are no params or the view is null.
 */
package com.torvodex.latin.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static void setWindowHeight(Window window, int height) {
        final WindowManager.LayoutParams params = window.getAttributes();
        // setAttributes makes the window lay out again, so an unchanged height is left alone.
        if (params != null && params.height != height) {
            params.height = height;
            window.setAttributes(params);
        }
    }

    public static void setHeight(View view, int height) {
        // A null view, or one with no layout params yet, is ignored.
        final ViewGroup.LayoutParams params = view == null ? null : view.getLayoutParams();
        if (params != null && params.height != height) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    public static void setGravity(View view, int gravity) {
        final ViewGroup.LayoutParams params = view == null ? null : view.getLayoutParams();
        // Only linear and frame params carry gravity; for any other params the call does nothing.
        // Unlike the height setters, these params are reapplied even when the gravity is
        // unchanged.
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).gravity = gravity;
            view.setLayoutParams(params);
        } else if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity;
            view.setLayoutParams(params);
        }
    }
}

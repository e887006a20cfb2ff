package com.torvodex.support;

import android.view.View;

/**
 * Keeps the input view that the service set, for lookups against it.
 */
public final class ViewBinder {
    private ViewBinder() {
    }

    public static Binding bind(View view) {
        return new Binding(view);
    }

    public static final class Binding {
        public final View root;

        Binding(View root) {
            // A strong reference: the view stays alive as long as the binding is held.
            this.root = root;
        }
    }
}

package com.torvodex.latin.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A handler on the main looper that does not keep its owner alive.
 */
public class WeakHandler<T> extends Handler {
    private final WeakReference<T> owner;

    public WeakHandler(T owner) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<>(owner);
    }

    /**
     * Null once the owner has been collected; every message handler must check for that.
     */
    public T getOwner() {
        return owner.get();
    }
}

// Stand-in for com.github.islamkhsh.CardSliderViewPager (islamkhsh's CardSlider library, not
// served): shows one card of its adapter at a time; a horizontal swipe or setCurrentItem moves to
// another card and tells the registered callbacks (c, then b, as ViewPager2 does).
package com.github.islamkhsh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.github.islamkhsh.i.f_2;

import java.util.ArrayList;
import java.util.List;

public class CardSliderViewPager extends FrameLayout {
    private final List<f_2.d_2> callbacks = new ArrayList<>();
    private final int slop;
    private CardSliderAdapter adapter;
    private int current;
    private float downX;

    public CardSliderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(CardSliderAdapter adapter) {
        this.adapter = adapter;
        adapter.pager = this;
        current = 0;
        showCurrent();
    }

    public CardSliderAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    /** Moves to the item (kept within the items); the callbacks hear of a change. */
    public void setCurrentItem(int item) {
        final int target = Math.max(0, Math.min(item, adapter.c() - 1));
        if (target == current) {
            return;
        }
        current = target;
        showCurrent();
        for (f_2.d_2 callback : new ArrayList<>(callbacks)) {
            callback.c(current);
            callback.b(current, 0f, 0);
        }
    }

    public void e(f_2.d_2 callback) {
        callbacks.add(callback);
    }

    public void j(f_2.d_2 callback) {
        callbacks.remove(callback);
    }

    /** Rebuilds the card for the current item, kept within the items. */
    void showCurrent() {
        removeAllViews();
        current = Math.max(0, Math.min(current, adapter.c() - 1));
        if (adapter.c() > 0) {
            addView(adapter.createCard(this, current));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > slop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(ev.getX() - downX) > slop) {
            setCurrentItem(current + (ev.getX() < downX ? 1 : -1));
        }
        return true;
    }
}

// Stand-in for com.github.islamkhsh.CardSliderAdapter (islamkhsh's CardSlider library, not served):
// the pager's adapter; c() is the item count, h() tells the pager the data changed.
package com.github.islamkhsh;

import android.view.View;
import android.view.ViewGroup;

public abstract class CardSliderAdapter {
    CardSliderViewPager pager;

    public abstract int c();

    /** Builds the card shown for the item at position. */
    public abstract View createCard(ViewGroup parent, int position);

    public void h() {
        if (pager != null) {
            pager.showCurrent();
        }
    }
}

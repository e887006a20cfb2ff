// SKELETON: the suggestions helper fills this in.
package com.github.islamkhsh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.github.islamkhsh.i.f_2;

public class CardSliderViewPager extends FrameLayout {
    private CardSliderAdapter adapter;

    public CardSliderViewPager(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setAdapter(CardSliderAdapter adapter) { this.adapter = adapter; }
    public CardSliderAdapter getAdapter() { return adapter; }
    public int getCurrentItem() { return 0; }
    public void setCurrentItem(int item) { }
    public void e(f_2.d_2 callback) { }
    public void j(f_2.d_2 callback) { }
}

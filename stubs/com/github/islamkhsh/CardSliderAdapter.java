// SKELETON: the suggestions helper fills this in.
package com.github.islamkhsh;

public abstract class CardSliderAdapter {
    public abstract int c();

    public void h() {
    }
}

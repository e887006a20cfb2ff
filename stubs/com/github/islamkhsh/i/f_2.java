// Stand-in for the page-change callback of islamkhsh's CardSlider library (not served), under the
// name the code uses: a(state), b(position, offset, offsetPixels) and c(position) are empty.
package com.github.islamkhsh.i;

public final class f_2 {
    public abstract static class d_2 {
        public void a(int state) { }
        public void b(int position, float positionOffset, int positionOffsetPixels) { }
        public void c(int position) { }
    }
}

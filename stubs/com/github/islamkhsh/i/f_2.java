// SKELETON: the suggestions helper fills this in.
package com.github.islamkhsh.i;

public final class f_2 {
    public abstract static class d_2 {
        public void a(int state) { }
        public void b(int position, float positionOffset, int positionOffsetPixels) { }
        public void c(int position) { }
    }
}

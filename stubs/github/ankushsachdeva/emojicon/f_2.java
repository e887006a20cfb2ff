// SKELETON: the suggestions helper fills this in.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public class f_2 extends PopupWindow {
    public interface f_3 { }
    public interface e_2 { void a(View view); }

    public f_2(View root, Context context) { super(context); }
    public void j(int width, int height) { setWidth(width); setHeight(height); }
    public void h(b.b_2 listener) { }
    public void g(e_2 listener) { }
    public void i(f_3 listener) { }
}

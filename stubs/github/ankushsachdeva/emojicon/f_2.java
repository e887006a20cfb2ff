// Stand-in for the emoji popup of ankushsachdeva's emojicon library (not served), under the names
// the code uses: a PopupWindow with a grid of emoji and a backspace button that call the listeners
// set with h (emoji click) and g (backspace), and a keyboard button that closes it.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class f_2 extends PopupWindow {
    private static final String[] EMOJI = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE09", "\uD83D\uDE0D", "\uD83D\uDE0E", "\uD83D\uDE22",
            "\uD83D\uDE21", "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4F", "\uD83D\uDE4F", "\u2764\uFE0F",
            "\uD83C\uDF89", "\uD83D\uDD25", "\u2B50", "\u2600\uFE0F"};

    /** Keyboard-button listener: it has no method to call; the button closes the popup. */
    public interface f_3 { }

    public interface e_2 {
        void a(View view);
    }

    private b.b_2 clickListener;
    private e_2 backspaceListener;

    public f_2(View root, Context context) {
        super(context);
        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFFECEFF1);
        final GridLayout grid = new GridLayout(context);
        grid.setColumnCount(8);
        for (final String emoji : EMOJI) {
            final TextView key = new TextView(context);
            key.setText(emoji);
            key.setTextSize(28);
            key.setPadding(12, 12, 12, 12);
            key.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.a(new j.a(emoji));
                }
            });
            grid.addView(key);
        }
        content.addView(grid);
        final LinearLayout bar = new LinearLayout(context);
        final TextView keyboard = new TextView(context);
        keyboard.setText("ABC");
        keyboard.setPadding(24, 12, 24, 12);
        keyboard.setOnClickListener(v -> dismiss());
        bar.addView(keyboard);
        final ImageButton backspace = new ImageButton(context);
        backspace.setImageResource(android.R.drawable.ic_input_delete);
        backspace.setOnClickListener(v -> {
            if (backspaceListener != null) {
                backspaceListener.a(v);
            }
        });
        bar.addView(backspace);
        content.addView(bar);
        setContentView(content);
    }

    public void j(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    public void h(b.b_2 listener) {
        clickListener = listener;
    }

    public void g(e_2 listener) {
        backspaceListener = listener;
    }

    public void i(f_3 listener) {
    }
}

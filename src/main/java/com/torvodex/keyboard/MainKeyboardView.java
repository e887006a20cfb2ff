/*
 * Lays a Keyboard's rows out in tenth-width units, paints them, and turns one finger's touches
 * into KeyboardActionListener calls. A down picks the key and schedules the long-press runnable; a
 * move of one swipe step on space or delete starts a swipe that reports whole steps; the lift
 * outputs the key unless the hold, a swipe or dismissPopups already took the press. The fields
 * key, down, swiping and handled are shared by the touch handler, the long-press runnable and
 * drawing. Until setKeyboard is called, touches are not consumed, nothing is drawn and the
 * measured height is 0.
 */
package com.torvodex.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torvodex.R;
import com.torvodex.event.KeyInfo;
import com.torvodex.latin.settings.CurrentSettings;
import com.torvodex.latin.utils.ColorUtils;

import java.util.Locale;

/**
 * Draws the keyboard the switcher gives it and turns one finger's touches into listener calls:
 * a tap outputs its key at the lift; a held key acts after CurrentSettings.longPressTimeout
 * (delete repeats, a letter types its special character, space and the language key ask for
 * the picker, shift locks); a swipe on space moves the cursor and one from delete selects.
 */
public class MainKeyboardView extends View {
    /**
     * Height of one row at keyboardHeight 1; onMeasure scales it, e.g. 4 rows at density 2 and
     * height 1.0 give 4 * 54 * 2 = 432 px.
     */
    private static final int ROW_HEIGHT_DP = 54;
    /**
     * Finger travel per swipe step; at density 2 one step is 24 px.
     */
    private static final int SWIPE_STEP_DP = 12;
    /**
     * Delay between delete repeats once the long press has fired.
     */
    private static final int REPEAT_INTERVAL_MS = 50;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;
    private KeyboardActionListener listener;
    private Keyboard keyboard;
    private CurrentSettings settings;
    private int shift;
    private boolean night;

    // The touch in progress (or the last one): its key, whether the hold or a swipe took it over.
    private Keyboard.Key key;
    /**
     * handled marks a press whose output the hold or dismissal already produced, so the lift adds
     * nothing and no swipe can start.
     */
    private boolean down, swiping, handled;
    private float downX, lastX;
    private int touchX, touchY, repeats;

    /**
     * Fires settings.longPressTimeout after the down unless the lift, a swipe start or
     * dismissPopups removes it first.
     */
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            handled = true;
            // Delete re-posts this same runnable, so it keeps deleting every REPEAT_INTERVAL_MS
            // until removed; repeats passes 0, 1, 2... to onKeyReleased.
            if (key.code == KeyInfo.CODE_DELETE) {
                listener.onCodeInput(key.code, touchX, touchY, true);
                listener.onKeyRepeat(key.code, false);
                listener.onKeyReleased(key.code, repeats++, false);
                postDelayed(this, REPEAT_INTERVAL_MS);
            } else if (key.hint != 0) {
                listener.onCodeInput(key.hint, touchX, touchY, false);
                listener.onKeyReleased(key.hint, 0, false);
            } else if (key.code == ' ' || key.code == KeyInfo.CODE_LANGUAGE) {
                listener.onLanguageKey(1);
            } else if (key.code == KeyInfo.CODE_SHIFT && keyboard.mode == Keyboard.LETTERS) {
                listener.onKeyRepeat(key.code, false);
            } else {
                // Other keys have no hold action, so the lift still outputs them normally.
                handled = false;
            }
        }
    };

    public MainKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setKeyboardActionListener(KeyboardActionListener listener) {
        this.listener = listener;
    }

    /** Shows the keyboard with the switcher's shift state, in the settings' theme. */
    void setKeyboard(Keyboard keyboard, int shift, CurrentSettings settings, boolean night) {
        // A different keyboard may have another row count and new settings another keyboardHeight,
        // so only then is the height measured again; a shift change just repaints.
        if (keyboard != this.keyboard || settings != this.settings) {
            requestLayout();
        }
        this.keyboard = keyboard;
        this.shift = shift;
        this.settings = settings;
        this.night = night;
        invalidate();
    }

    /** The bounds on this view of the key that outputs code now (shift applied), or null. */
    public Rect findKey(int code) {
        // Returns the first key in list order whose current output matches, so with shift on 'Q'
        // finds the q key and 'q' finds nothing.
        for (Keyboard.Key k : keyboard.keys) {
            if (output(k) == code) {
                final Rect bounds = new Rect();
                // bounds reuses one RectF, so it is copied into a new Rect before returning.
                bounds(k).round(bounds);
                return bounds;
            }
        }
        return null;
    }

    /** A view x of the last touch, relative to its key. */
    public int getKeyX(int x) {
        // Relative to the key of the last down even when x lies outside it: a key starting at 108
        // px and x 120 give 12.
        return x - (int) bounds(key).left;
    }

    public int getKeyY(int y) {
        return y - (int) bounds(key).top;
    }

    /** True while a swipe on space or delete goes on. */
    public boolean isGestureActive() {
        return swiping;
    }

    /** This view opens no popups; it ends the press in progress: no repeat, long press or output follows. */
    public void dismissPopups() {
        // Removing the runnable also stops a delete repeat, since every repeat is this same posted
        // runnable.
        removeCallbacks(longPress);
        down = swiping = false;
        // down false already blocks the lift's output; handled also keeps a later move from
        // starting a swipe.
        handled = true;
        invalidate();
    }

    private int output(Keyboard.Key k) {
        // Shift acts only on the letters keyboard and only on positive codes, so CODE_ values stay
        // negative; toUpperCase leaves digits and punctuation unchanged.
        final boolean shifted = keyboard.mode == Keyboard.LETTERS && shift != KeyboardSwitcher.SHIFT_OFF;
        return shifted && k.code > 0 ? Character.toUpperCase(k.code) : k.code;
    }

    private RectF bounds(Keyboard.Key k) {
        // At 1080 x 864 px with 4 rows, a key at x 0.5, width 1, row 1 spans 54 to 162 across and
        // 216 to 432 down.
        final float unit = getWidth() / 10f;
        final float rowHeight = getHeight() / (float) keyboard.rows;
        // Writes into the one shared rect, which the next call overwrites; each caller here uses
        // the result before calling again.
        rect.set(k.x * unit, k.row * rowHeight, (k.x + k.width) * unit, (k.row + 1) * rowHeight);
        return rect;
    }

    /** The key under the point, or the nearest one in its row. */
    private Keyboard.Key keyAt(float x, float y) {
        // Clamping to the first and last rows maps a touch above or below the view to a key.
        final int row = Math.min(keyboard.rows - 1, Math.max(0, (int) (y * keyboard.rows / getHeight())));
        Keyboard.Key nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        for (Keyboard.Key k : keyboard.keys) {
            final RectF r = bounds(k);
            // Horizontal distance only, zero inside a key; the first key in the row with the
            // smallest distance wins, so a touch in the indent or past the row's end goes to the
            // end key.
            final float distance = x < r.left ? r.left - x : x > r.right ? x - r.right : 0;
            if (k.row == row && distance < nearestDistance) {
                nearest = k;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is whatever the parent offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), keyboard == null ? 0
                : Math.round(keyboard.rows * ROW_HEIGHT_DP * density * settings.keyboardHeight));
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Skipped until a keyboard and listener are set, so early visibility changes ask for no
        // refresh.
        if (visibility == VISIBLE && listener != null && keyboard != null) {
            listener.onRefreshRequest();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (keyboard == null) {
            return;
        }
        // 1 light, 2 dark, 3 and 4 the same without key borders; 5 and 6 follow day and night.
        int theme = settings.themeId;
        // 5 and 6 become their fixed counterparts: 6 at night is 2 + 2 = 4, dark without borders.
        if (theme == 5 || theme == 6) {
            theme = (night ? 2 : 1) + (theme == 6 ? 2 : 0);
        }
        // A set keyboardColor replaces the theme's background, and the text colours then follow
        // how light that colour is rather than the theme.
        final int background = settings.keyboardColor != 0 ? settings.keyboardColor : getContext()
                .getColor(theme == 2 || theme == 4 ? R.color.background_dark : R.color.background_light);
        final boolean dark = !ColorUtils.isLight(background);
        // Borderless themes still draw a plate under a pressed key and a locked shift.
        final boolean borders = theme != 3 && theme != 4;
        final boolean shifted = keyboard.mode == Keyboard.LETTERS && shift != KeyboardSwitcher.SHIFT_OFF;
        final float gap = 3 * density;
        final float rowHeight = getHeight() / (float) keyboard.rows;
        canvas.drawColor(background);
        for (Keyboard.Key k : keyboard.keys) {
            final RectF r = bounds(k);
            r.inset(gap, gap);
            final boolean pressed = down && k == key;
            // The shift key is drawn in the accent colour while shifted, on an accent plate when locked.
            final boolean isShift = k.code == KeyInfo.CODE_SHIFT && keyboard.mode == Keyboard.LETTERS;
            final boolean locked = isShift && shift == KeyboardSwitcher.SHIFT_LOCKED;
            final int accent = dark ? 0xFF64B5F6 : 0xFF1E88E5;
            if (borders || pressed || locked) {
                // Negative-code keys and enter get a fainter plate than character keys, space
                // included.
                final boolean special = k.code <= 0 || k.code == '\n';
                paint.setColor(pressed ? (dark ? 0x66FFFFFF : 0x40000000) : locked ? accent
                        : special ? (dark ? 0x1FFFFFFF : 0x1F000000) : (dark ? 0x3DFFFFFF : Color.WHITE));
                canvas.drawRoundRect(r, gap * 2, gap * 2, paint);
            }
            // Only letter labels change case: shifted, 'a' is drawn 'A' while '1' stays.
            final String label = shifted && Character.isLetter(k.code) ? k.label.toUpperCase(Locale.ROOT) : k.label;
            paint.setColor(isShift && shifted && !locked ? accent : dark || locked ? Color.WHITE : 0xFF212121);
            // Labels of more than one code point, such as "?123", get smaller text than single
            // characters.
            paint.setTextSize(rowHeight * (label.codePointCount(0, label.length()) > 1 ? 0.3f : 0.42f));
            // Moving the baseline by half of ascent plus descent centres the glyphs vertically in
            // the key.
            canvas.drawText(label, r.centerX(), r.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
            if (k.hint != 0) {
                paint.setColor(dark ? 0xAAFFFFFF : 0xAA000000);
                paint.setTextSize(rowHeight * 0.2f);
                // The hint character sits small in the key's top-right corner.
                canvas.drawText(String.valueOf((char) k.hint), r.right - 3 * gap, r.top - paint.ascent() + gap, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unconsumed, so this view gets none of its later
        // events.
        if (keyboard == null || listener == null) {
            return false;
        }
        final float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each down starts a fresh press, clearing swipe, hold and repeat state; extra
                // fingers arrive as ACTION_POINTER_DOWN, so only one press is tracked.
                key = keyAt(x, event.getY());
                down = true;
                swiping = handled = false;
                repeats = 0;
                downX = lastX = x;
                touchX = (int) x;
                touchY = (int) event.getY();
                postDelayed(longPress, settings.longPressTimeout);
                break;
            case MotionEvent.ACTION_MOVE:
                final float step = SWIPE_STEP_DP * density;
                // Only space and delete swipe, and only before the hold has fired; passing one
                // step from the down point cancels the long press.
                if (!swiping && !handled && (key.code == ' ' || key.code == KeyInfo.CODE_DELETE)
                        && Math.abs(x - downX) > step) {
                    swiping = true;
                    removeCallbacks(longPress);
                }
                // Whole steps since the last reported point; lastX moves by exactly those steps so
                // the remainder carries over, e.g. with 24 px steps a 60 px move reports 2 and
                // keeps 12 px.
                final int steps = swiping ? (int) ((x - lastX) / step) : 0;
                if (steps != 0) {
                    lastX += steps * step;
                    if (key.code == ' ') {
                        listener.onCursorMove(steps);
                    } else {
                        listener.onSelectionExtend(steps);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                // A swipe ends with onKeyReleased and doSwipe true; from delete, onDeletePressed
                // comes first.
                if (swiping) {
                    if (key.code == KeyInfo.CODE_DELETE) {
                        listener.onDeletePressed();
                    }
                    listener.onKeyReleased(key.code, 0, true);
                } else if (down && !handled) {
                    touchX = (int) x;
                    touchY = (int) event.getY();
                    final int code = output(key);
                    if (key.text != null) {
                        listener.onTextInput(key.text);
                    } else {
                        listener.onCodeInput(code, touchX, touchY, false);
                    }
                    listener.onKeyReleased(code, 0, false);
                }
                // key stays set for getKeyX and getKeyY; down false drops the pressed highlight.
                down = swiping = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends like a hidden window: no output follows.
                dismissPopups();
                break;
        }
        // Every event repaints, so the pressed highlight tracks down.
        invalidate();
        return true;
    }
}

// Stand-in for com.dinuscxj.progressbar.CircleProgressBar (dinuscxj's CircleProgressBar library,
// not served): a view that draws its progress, 0-100, as an arc on a faint ring.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float stroke = getWidth() / 8f;
        paint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(0x331976D2);
        canvas.drawOval(bounds, paint);
        paint.setColor(0xFF1976D2);
        canvas.drawArc(bounds, -90, 360f * progress / 100, false, paint);
    }
}

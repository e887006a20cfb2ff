// SKELETON: the suggestions helper fills this in.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {
    public CircleProgressBar(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setProgress(int progress) { }
}

/*
 * A FloatingActionButton subclass that provides the three standard view constructors so it can be
 * built in code or inflated from layout XML. Size changes pass straight to the parent, and the
 * public constants hold margin and shadow sizes for callers.
 */
package com.miderel;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FloatingActionButtonHotFix  extends FloatingActionButton
{
    public static final int MARGIN = 16;
    /**
     * Derived as 16 − 4, giving 12.
     */
    public static final int MARGIN_BOTTOM_RIGHT = MARGIN - 4;
    public static final int MARGIN_TOP_LEFT = MARGIN;
    public static final int SHADOW = 4;

    public FloatingActionButtonHotFix(Context context) {
        super(context);
    }

    public FloatingActionButtonHotFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButtonHotFix(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}

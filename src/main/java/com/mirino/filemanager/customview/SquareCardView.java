package com.mirino.filemanager.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * A CardView that is always square. The side is its width, or its height once the fixed
 * orientation is set to 1, as for a horizontal strip whose rows are as high as the strip.
 */
public class SquareCardView extends CardView {

    private int fixedOrientation = -1;

    public SquareCardView(Context context) {
        super(context);
    }

    public SquareCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFixedOrientation(int orientation) {
        this.fixedOrientation = orientation;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fixedOrientation == 1) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}

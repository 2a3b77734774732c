package com.mirino.filemanager.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that is always square. The side is its width, or its height once the fixed
 * orientation is set to 1, as for a horizontal strip whose rows are as high as the strip.
 */
public class SquareImageView extends ImageView {

    private int fixedOrientation = -1;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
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

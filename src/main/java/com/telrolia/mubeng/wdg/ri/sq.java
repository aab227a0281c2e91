package com.telrolia.mubeng.wdg.ri;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that copies its measured width into its height.
 */
public class sq extends ImageView {

    public sq(Context context) {
        super(context);
    }

    public sq(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public sq(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Normal measurement runs first so the final width already reflects padding and scaling;
        // only then is the height overwritten with it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}

/*
 * Scroll container whose height follows its content up to at most 450 pixels, past which the
 * content scrolls, while the width is measured as the parent asks.
 */
package com.telrolia.mubeng.wdg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MaxHeightScrollView extends ScrollView {

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is dropped entirely, so the 450 pixel cap holds whether the
        // parent offers more room or less.
        int hSpec = MeasureSpec.makeMeasureSpec(450, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, hSpec);
    }
}

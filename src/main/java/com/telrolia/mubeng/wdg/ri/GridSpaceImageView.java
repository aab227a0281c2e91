package com.telrolia.mubeng.wdg.ri;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView kept square by measuring its height from the incoming width spec.
 */
public class GridSpaceImageView extends ImageView {
    private Context context;

    public GridSpaceImageView(Context context) {
        super(context);
        this.context = context;
    }

    public GridSpaceImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    public GridSpaceImageView(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        this.context = context;
    }

    // Height is set exactly to the width's size
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is ignored; width size 200 yields an EXACTLY 200 height spec.
        int squareHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, squareHeightSpec);
    }
}

package com.telrolia.mubeng.wdg.ri;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that always measures square, using the width for both sides.
 */
public class FeedProductsImageView extends ImageView {
    private Context context;

    public FeedProductsImageView(Context context) {
        super(context);
        this.context = context;
    }

    public FeedProductsImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    public FeedProductsImageView(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        this.context = context;
    }

    // Height is set exactly to the width's size
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height spec is forced to EXACTLY the width size, e.g. a width of 320 gives a 320 by 320
        // view, whatever the layout asked for height.
        int squareHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, squareHeightSpec);
    }
}

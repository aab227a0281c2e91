package com.telrolia.mubeng.wdg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * A {@link GridView} which supports vertical expansion to fit all the grids.
 */
public class ehgv extends GridView {

    boolean expanded = false;

    public ehgv(Context context)
    {
        super(context);
    }

    public ehgv(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ehgv(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // When not expanded it measures like a normal GridView.
        if (isExpanded())
        {
            // Calculate entire height by providing a very large height hint.
            // But do not use the highest 2 bits of this integer; those are
            // reserved for the MeasureSpec mode.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 7,
                    MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * Takes effect on the next measure pass; no layout is requested here.
     */
    public void setExpanded(boolean _expanded)
    {
        expanded = _expanded;
    }
}

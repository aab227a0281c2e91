/*
 * List view that measures itself tall enough to hold every row at once and writes that height into
 * its own layout params, so it never needs to scroll internally.
 */
package com.telrolia.mubeng.wdg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class NonScrollLV extends ListView {

    public NonScrollLV(Context context) {
        super(context);
    }

    public NonScrollLV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollLV(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting right by 2 keeps the size below the two high bits a MeasureSpec reserves for
        // its mode, and AT_MOST lets the list report the full height of its rows.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Copying the measured height into the layout params makes the parent lay the list out at
        // full height; this needs the list to already hold its parent's layout params.
        params.height = getMeasuredHeight();
    }

}

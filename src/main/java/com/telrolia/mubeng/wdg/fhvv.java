/*
 * Swipe pager that answers every horizontal scroll query with true, whatever the direction asked
 * about.
 */
package com.telrolia.mubeng.wdg;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class fhvv extends ViewPager {

    public fhvv(Context context) {
        super(context);
    }
    public fhvv(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return true;
    }

}

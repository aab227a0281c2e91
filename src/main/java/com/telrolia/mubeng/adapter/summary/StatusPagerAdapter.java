package com.telrolia.mubeng.adapter.summary;

import android.support.v4.app.i;
import android.support.v4.app.n;
import android.support.v4.app.r;

import com.telrolia.mubeng.helper.AppHelper;

/**
 * Driver info pager; one page per DriverInfoTab value, in enum order.
 */
public class StatusPagerAdapter extends r {

    private int pageCount;

    public StatusPagerAdapter(n fm) {

        super(fm);
        // Count is taken once; reordering the enum reorders the pages.
        this.pageCount = AppHelper.DriverInfoTab.values().length;
    }

    @Override
    public i a(int position) {

        return AppHelper.DriverInfoTab.values()[position].getFragment();
    }

    @Override
    public int b() {
        return pageCount;
    }
}

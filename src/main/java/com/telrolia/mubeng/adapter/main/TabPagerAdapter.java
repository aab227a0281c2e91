package com.telrolia.mubeng.adapter.main;

import android.support.v4.app.i;
import android.support.v4.app.n;
import android.support.v4.app.r;

import com.telrolia.mubeng.helper.AppHelper;

/**
 * Account tab pager; one page per AccountTab value, in enum order.
 */
public class TabPagerAdapter extends r {

    private int pageCount;

    public TabPagerAdapter(n fm) {

        super(fm);
        // Count is fixed at construction, so a changed enum needs a new adapter.
        this.pageCount = AppHelper.AccountTab.values().length;
    }

    @Override
    public i a(int position) {

        return AppHelper.AccountTab.values()[position].getFragment();
    }

    @Override
    public int b() {
        return pageCount;
    }
}

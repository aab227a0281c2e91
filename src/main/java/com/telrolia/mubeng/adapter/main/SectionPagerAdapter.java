package com.telrolia.mubeng.adapter.main;

import android.support.v4.app.i;
import android.support.v4.app.n;
import android.support.v4.app.r;

import com.telrolia.mubeng.helper.AppHelper;

/**
 * Settings pager; one page per AccountSettingTab value, in enum order.
 */
public class SectionPagerAdapter extends r {

    private int pageCount;

    public SectionPagerAdapter(n fm) {

        super(fm);
        // Count is taken once here; position indexes the same enum values in order.
        this.pageCount = AppHelper.AccountSettingTab.values().length;
    }

    @Override
    public i a(int position) {

        return AppHelper.AccountSettingTab.values()[position].getFragment();
    }

    @Override
    public int b() {
        return pageCount;
    }
}

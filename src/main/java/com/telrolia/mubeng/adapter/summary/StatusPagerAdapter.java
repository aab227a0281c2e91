/*
 * Provides one page per DriverInfoTab constant, in declaration order, building each page through
 * that constant's getFragment.
 */
package com.telrolia.mubeng.adapter.summary;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.telrolia.mubeng.helper.AppHelper;

public class StatusPagerAdapter extends FragmentPagerAdapter {

    private int pageCount;

    public StatusPagerAdapter(FragmentManager fm) {

        super(fm);
        // The page count is fixed here to the number of DriverInfoTab constants, so the positions
        // passed to getItem stay in range.
        this.pageCount = AppHelper.DriverInfoTab.values().length;
    }

    @Override
    public Fragment getItem(int position) {

        return AppHelper.DriverInfoTab.values()[position].getFragment();
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}

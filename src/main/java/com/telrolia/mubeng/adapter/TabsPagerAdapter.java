/*
 * Serves one fragment per AppHelper.SearchSortTab constant, in the enum's declaration order, to a
 * FragmentPagerAdapter.
 */
package com.telrolia.mubeng.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.telrolia.mubeng.helper.AppHelper;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Fixed once at construction from the number of enum constants.
     */
    private int count = AppHelper.SearchSortTab.values().length;

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Position indexes the enum's values array, and each constant builds its own fragment
        // through getFragment.
        return AppHelper.SearchSortTab.values()[position].getFragment();
    }

    @Override
    public int getCount() {
        return count;
    }

}

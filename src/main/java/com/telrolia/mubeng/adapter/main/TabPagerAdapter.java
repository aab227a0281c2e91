/*
 * Maps pages one-to-one to AccountTab constants in declaration order: position n yields the
 * fragment from the n-th constant's getFragment.
 */
package com.telrolia.mubeng.adapter.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.telrolia.mubeng.helper.AppHelper;

public class TabPagerAdapter extends FragmentPagerAdapter {

    private int pageCount;

    public TabPagerAdapter(FragmentManager fm) {

        super(fm);
        // Fixed at construction to the number of AccountTab constants, which bounds the positions
        // getItem receives.
        this.pageCount = AppHelper.AccountTab.values().length;
    }

    @Override
    public Fragment getItem(int position) {

        return AppHelper.AccountTab.values()[position].getFragment();
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}

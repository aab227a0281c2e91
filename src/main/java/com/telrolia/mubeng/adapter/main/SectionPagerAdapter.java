/*
 * Supplies one page per AccountSettingTab constant, in declaration order, taking each page's
 * Fragment from that constant's getFragment.
 */
package com.telrolia.mubeng.adapter.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.telrolia.mubeng.helper.AppHelper;

public class SectionPagerAdapter extends FragmentPagerAdapter {

    private int pageCount;

    public SectionPagerAdapter(FragmentManager fm) {

        super(fm);
        // The count is fixed when the adapter is built, which keeps the positions passed to
        // getItem within the enum's range.
        this.pageCount = AppHelper.AccountSettingTab.values().length;
    }

    @Override
    public Fragment getItem(int position) {

        return AppHelper.AccountSettingTab.values()[position].getFragment();
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}

package com.telrolia.mubeng.act.itm;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.courier.ItemDiscussionChildFragment;

/**
 * Hosts ItemDiscussionChildFragment: one discussion thread (selectedListViewIdKey, selectedDiscussionViewIdKey).
 */
public class itdca extends HostAct {

    @Override
    protected Fragment newFragment() {
        return new ItemDiscussionChildFragment();
    }
}

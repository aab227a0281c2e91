package com.telrolia.mubeng.act.itm;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.courier.ItemDiscussionFragment2;

/**
 * Hosts ItemDiscussionFragment2: one discussion thread (selectedListViewIdKey, selectedDiscussionViewIdKey).
 */
public class itdca extends HostAct {

    @Override
    protected Fragment newFragment() {
        return new ItemDiscussionFragment2();
    }
}

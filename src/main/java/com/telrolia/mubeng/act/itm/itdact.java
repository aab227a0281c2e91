package com.telrolia.mubeng.act.itm;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.courier.ItemDiscussionFragment;

/**
 * Hosts ItemDiscussionFragment: the discussions of the listing in selectedListViewIdKey.
 */
public class itdact extends HostAct {

    @Override
    protected Fragment newFragment() {
        return new ItemDiscussionFragment();
    }
}

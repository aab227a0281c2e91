package com.telrolia.mubeng.act.itm;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.courier.ItemDiscussionAddFragment;

/**
 * Hosts ItemDiscussionAddFragment, which posts a new discussion on the listing in selectedListViewIdKey.
 */
public class itdaact extends HostAct {

    @Override
    protected Fragment newFragment() {
        return new ItemDiscussionAddFragment();
    }
}

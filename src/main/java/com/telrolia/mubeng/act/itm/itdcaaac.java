package com.telrolia.mubeng.act.itm;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.courier.ItemDiscussionChildAddFragment;

/**
 * Hosts ItemDiscussionChildAddFragment, which posts a reply in a discussion thread.
 */
public class itdcaaac extends HostAct {

    @Override
    protected Fragment newFragment() {
        return new ItemDiscussionChildAddFragment();
    }
}

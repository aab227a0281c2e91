package com.telrolia.mubeng.act.itm;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.courier.ItemReviewFragment;

/**
 * Hosts ItemReviewFragment: the reviews of the listing in selectedListViewIdKey.
 */
public class itreact extends HostAct {

    @Override
    protected Fragment newFragment() {
        return new ItemReviewFragment();
    }
}

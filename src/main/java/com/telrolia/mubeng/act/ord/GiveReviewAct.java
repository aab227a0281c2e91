package com.telrolia.mubeng.act.ord;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.order.GiveReviewFragment;

/**
 * Hosts GiveReviewFragment for the order in selectedOrderIdKey; it finishes with RESULT_OK after the review.
 */
public class GiveReviewAct extends HostAct {

    @Override
    protected Fragment newFragment() {
        return new GiveReviewFragment();
    }
}

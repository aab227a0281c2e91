package com.telrolia.mubeng.act.ord;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.order.OrderSubmittedFragment;

/**
 * Hosts OrderSubmittedFragment after a complaint has been sent.
 */
public class ordsubcomact extends HostAct {

    @Override
    protected Fragment newFragment() {
        return new OrderSubmittedFragment();
    }
}

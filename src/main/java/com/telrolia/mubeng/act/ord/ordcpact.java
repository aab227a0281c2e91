package com.telrolia.mubeng.act.ord;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.order.CheckPaymentFragment;

/**
 * Hosts CheckPaymentFragment: how to pay the order in selectedOrderIdKey.
 */
public class ordcpact extends HostAct {

    /**
     * Returns a fresh CheckPaymentFragment on every call, so no fragment state is shared.
     */
    @Override
    protected Fragment newFragment() {
        return new CheckPaymentFragment();
    }
}

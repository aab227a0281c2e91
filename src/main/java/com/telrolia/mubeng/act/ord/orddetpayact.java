package com.telrolia.mubeng.act.ord;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.order.OrderPaymentFragment;

/**
 * Hosts OrderPaymentFragment: the payment breakdown of the order in selectedOrderIdKey.
 */
public class orddetpayact extends HostAct {

    /**
     * Returns a fresh OrderPaymentFragment on every call, so no fragment state is shared.
     */
    @Override
    protected Fragment newFragment() {
        return new OrderPaymentFragment();
    }
}

package com.telrolia.mubeng.act.ord;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.order.ConfirmPaymentFragment;

/**
 * Hosts ConfirmPaymentFragment, which confirms the payment of the order in selectedOrderIdKey.
 */
public class ordconpayac extends HostAct {

    /**
     * Returns a fresh ConfirmPaymentFragment on every call, so no fragment state is shared between
     * calls.
     */
    @Override
    protected Fragment newFragment() {
        return new ConfirmPaymentFragment();
    }
}

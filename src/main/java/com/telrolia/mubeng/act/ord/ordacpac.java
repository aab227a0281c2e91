package com.telrolia.mubeng.act.ord;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.order.AcceptedPaymentFragment;

/**
 * Hosts AcceptedPaymentFragment for the order in selectedOrderIdKey.
 */
public class ordacpac extends HostAct {

    /**
     * Returns a fresh AcceptedPaymentFragment on every call, so no fragment state is shared.
     */
    @Override
    protected Fragment newFragment() {
        return new AcceptedPaymentFragment();
    }
}

package com.telrolia.mubeng.act.ord;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.order.OrderComplainFragment;

/**
 * Hosts OrderComplainFragment for the order in selectedOrderIdKey.
 */
public class OrderComplainAct extends HostAct {

    /**
     * Returns a fresh OrderComplainFragment on every call, so no fragment state is shared.
     */
    @Override
    protected Fragment newFragment() {
        return new OrderComplainFragment();
    }
}

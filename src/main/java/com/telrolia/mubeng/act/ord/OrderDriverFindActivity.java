package com.telrolia.mubeng.act.ord;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.order.OrderDriverFindFragment;

/**
 * Hosts OrderDriverFindFragment while a driver is searched for the order in selectedOrderIdKey.
 */
public class OrderDriverFindActivity extends HostAct {

    /**
     * Returns a fresh OrderDriverFindFragment on every call, so no fragment state is shared
     * between calls.
     */
    @Override
    protected Fragment newFragment() {
        return new OrderDriverFindFragment();
    }
}

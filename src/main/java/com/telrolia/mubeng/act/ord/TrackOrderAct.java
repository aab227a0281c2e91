package com.telrolia.mubeng.act.ord;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.order.TrackOrderFragment;

/**
 * Hosts TrackOrderFragment: the shipment tracking of the order in selectedOrderIdKey.
 */
public class TrackOrderAct extends HostAct {

    /**
     * Returns a fresh TrackOrderFragment on every call, so no fragment state is shared.
     */
    @Override
    protected Fragment newFragment() {
        return new TrackOrderFragment();
    }
}

package com.telrolia.mubeng.act.act;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.driver.DriverInfoFragment;

/**
 * Hosts DriverInfoFragment: the driver's registration, waiting orders and history.
 */
public class DriverInfoAct extends HostAct {

    @Override
    protected Fragment newFragment() {
        return new DriverInfoFragment();
    }
}

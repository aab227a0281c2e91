package com.telrolia.mubeng.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.address.region.UserAddressFragment;
import com.telrolia.mubeng.helper.AppHelper;

/**
 * Shipment tab of the account settings: UserAddressFragment's form on the account shipment
 * endpoints. The fetched address is shared through AccountSettingAct, where the region pickers
 * read and change it.
 */
public class MyUserAddressFragment extends UserAddressFragment {

    public MyUserAddressFragment() {
        // The endpoints are set in the no-argument constructor, so a fragment the system recreates
        // also gets them before the base class runs.
        viewUrl = AppHelper.accountShipmentViewUrl;
        updateUrl = AppHelper.accountShipmentUpdateUrl;
    }

    public static MyUserAddressFragment newInstance() {
        return new MyUserAddressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class stores its AddressFormViews as the root view's tag, which the cast below
        // relies on.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // As a pager page the form keeps the settings title rather than setting its own.
        ((AddressFormViews) view.getTag()).toolbarTitle.setText(R.string.account_setting_toolbar_title);
        return view;
    }
}

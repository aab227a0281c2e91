package com.telrolia.mubeng.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.act.AccountSettingAct;
import com.telrolia.mubeng.address.region.UserAddressFragment;
import com.telrolia.mubeng.helper.AppHelper;

/**
 * Shipment tab of the account settings: UserAddressFragment's form on the account shipment
 * endpoints. The fetched address is shared through AccountSettingAct, where the region pickers
 * read and change it.
 */
public class MyUserAddressFragment extends UserAddressFragment {

    public MyUserAddressFragment() {
        viewUrl = AppHelper.accountShipmentViewUrl;
        updateUrl = AppHelper.accountShipmentUpdateUrl;
    }

    public static MyUserAddressFragment newInstance() {
        return new MyUserAddressFragment();
    }

    /**
     * A picker replaces the whole settings pager, so coming back from it builds this page's view
     * again. The host then still holds the address with the picked region, and fetching it again
     * would overwrite that pick: the typed fields come back from the saved view state and
     * onResume() redraws the region fields from the shared address.
     */
    @Override
    protected void loadAddressOrWarn() {
        if (((AccountSettingAct) getActivity()).getUserAccount() == null) {
            super.loadAddressOrWarn();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // As a pager page the form keeps the settings title rather than setting its own.
        ((AddressFormViews) view.getTag()).toolbarTitle.setText(R.string.account_setting_toolbar_title);
        return view;
    }
}

package com.telrolia.mubeng.act.itm;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.courier.CourierFragment;
import com.telrolia.mubeng.courier.ItemViewFragment;
import com.telrolia.mubeng.courier.ProductFragment;
import com.telrolia.mubeng.courier.ServiceFragment;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.Listing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the listing in selectedListViewIdKey and shows it: the courier screen for a courier
 * listing (type 3) or when opened to pick a courier route (selectedListCourrierFlagKey 1), the
 * product screen for type 1, the service screen for type 2 and the post screen otherwise.
 */
public class ItmVActivity extends HostAct {
    private Listing item;

    public Listing getItem() {
        return item;
    }

    @Override
    protected void load() {
        loadThenShow(AppHelper.itemViewUrl, "view_uid", getIntent().getStringExtra(AppHelper.selectedListViewIdKey));
    }

    @Override
    protected void onLoaded(JSONObject result) throws JSONException {
        item = new Listing(result.getJSONObject("list"), 6);
    }

    @Override
    protected Fragment newFragment() {
        if (item.type == 3 || getIntent().getIntExtra(AppHelper.selectedListCourrierFlagKey, 0) == 1) {
            return new CourierFragment();
        } else if (item.type == 1) {
            return new ProductFragment();
        } else if (item.type == 2) {
            return new ServiceFragment();
        }
        return new ItemViewFragment();
    }
}

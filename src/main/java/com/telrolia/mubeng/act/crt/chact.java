package com.telrolia.mubeng.act.crt;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.cart.CheckoutFragment;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.Cart;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cart: loads the user's cart lines grouped by seller and hosts CheckoutFragment, where one
 * seller's lines are picked for checkout.
 */
public class chact extends HostAct {
    private ArrayList<Cart> cartHeaders;

    public ArrayList<Cart> getCartHeaders() {
        return cartHeaders;
    }

    @Override
    protected void load() {
        loadThenShow(AppHelper.cartHeaderUrl, AppHelper.appUidKey, getString(R.string.app_view_uid));
    }

    @Override
    protected void onLoaded(JSONObject result) throws JSONException {
        cartHeaders = Cart.parseList(result.getJSONArray("cart"));
    }

    @Override
    protected Fragment newFragment() {
        return new CheckoutFragment();
    }
}

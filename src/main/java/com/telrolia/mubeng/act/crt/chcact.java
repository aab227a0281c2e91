package com.telrolia.mubeng.act.crt;

import android.support.v4.app.Fragment;

import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.cart.CheckoutPaymentFragment;
import com.telrolia.mubeng.cart.CheckoutNewFragment;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.Order;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the order just placed (selectedOrderIdKey) and shows what to do next: the bank-transfer
 * instructions of CheckoutPaymentFragment when the order has a confirmation code to transfer, else the
 * plain "order received" screen of CheckoutNewFragment.
 */
public class chcact extends HostAct {
    private Order order;

    public Order getOrder() {
        return order;
    }

    @Override
    protected void load() {
        loadThenShow(AppHelper.orderViewCheckoutUrl, "unique_id", getIntent().getStringExtra(AppHelper.selectedOrderIdKey));
    }

    @Override
    protected void onLoaded(JSONObject result) throws JSONException {
        order = new Order(result.getJSONObject("order"), 0);
    }

    @Override
    protected Fragment newFragment() {
        return order.confirmationCode != 0 ? new CheckoutPaymentFragment() : new CheckoutNewFragment();
    }
}

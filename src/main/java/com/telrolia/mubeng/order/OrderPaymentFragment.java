/*
 * Fetches and shows the payment breakdown for a selected order. onCreateView reads the order id
 * from the host intent and, on the first view creation of each cycle, checks the network and login
 * before posting it to the payment-detail endpoint. A non-null order object in the response is
 * parsed into an Order, and bindOrderDetail fills the views from it. The item total, freight
 * charge and confirmation code rows each appear only when their value is above zero, while the
 * total price is always filled. Server errors and unparseable responses are shown as toasts;
 * network failures are only logged.
 */
package com.telrolia.mubeng.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Order;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPaymentFragment extends android.support.v4.app.Fragment {

    private static final String TAG = OrderPaymentFragment.class.getSimpleName();

    /**
     * Order id from the host intent, sent as unique_id when the request is sent.
     */
    private String orderUid;
    private SessionPrefs session;
    /**
     * Assigned only from a successful response, right before bindOrderDetail reads it.
     */
    private Order order;
    private View rootView;
    /**
     * Set back to true in onDestroyView() and cleared in onCreateView, so the payment detail is requested at
     * most once per cycle.
     */
    private Boolean firstLoad = true;

    private PaymentViews views;
    private StringRequest request;

    /**
     * Parameters are built when the request is sent, from the session token and orderUid.
     */
    private void fetchPaymentDetail() {
        request = new StringRequest(Request.Method.POST, AppHelper.orderViewDetailPaymentUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "view_order_detail_payment", AppHelper.responseKey, response));
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean(AppHelper.errorKey);
                            if (!error) {
                                // When "order" is missing or null nothing is bound, and the views
                                // keep their layout defaults.
                                if (!jsonResponse.isNull("order")) {
                                    JSONObject orderObject = jsonResponse.getJSONObject("order");
                                    order = new Order(orderObject, 1);
                                    bindOrderDetail();
                                }
                            } else {
                                String errorMessage = jsonResponse.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "view_order_detail_payment", AppHelper.errorStatusKey, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "view_order_detail_payment", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", orderUid);
                return params;
            }
        };

        // Each call overwrites the request field, so onDestroy() can reach only the most recent request.
        AppController.getInstance().addToRequestQueue(request, "view_order_detail_payment");
    }

    /**
     * Each optional row is a label, an amount and a currency view, shown or hidden together.
     * Example: totalItem 0 hides the item row; freightCharge 15000 shows the freight row as
     * "15,000" in a US locale, with the order currency beside it.
     */
    private void bindOrderDetail() {

        if (order.totalItem > 0) {
            views.totalLabel.setVisibility(TextView.VISIBLE);
            views.totalCurrency.setVisibility(TextView.VISIBLE);
            views.totalItem.setVisibility(TextView.VISIBLE);
            views.totalItem.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.totalItem)));
            views.totalCurrency.setText(order.currency);
        } else {
            views.totalLabel.setVisibility(TextView.GONE);
            views.totalCurrency.setVisibility(TextView.GONE);
            views.totalItem.setVisibility(TextView.GONE);
        }

        if (order.freightCharge > 0) {
            views.freightLabel.setVisibility(TextView.VISIBLE);
            views.freightCurrency.setVisibility(TextView.VISIBLE);
            views.freightCharge.setVisibility(TextView.VISIBLE);
            views.freightCharge.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.freightCharge)));
            views.freightCurrency.setText(order.currency);
        } else {
            views.freightLabel.setVisibility(TextView.GONE);
            views.freightCurrency.setVisibility(TextView.GONE);
            views.freightCharge.setVisibility(TextView.GONE);
        }

        if (order.confirmationCode > 0) {
            views.confirmationCodeLabel.setVisibility(TextView.VISIBLE);
            views.confirmationCodeCurrency.setVisibility(TextView.VISIBLE);
            views.confirmationCode.setVisibility(TextView.VISIBLE);
            views.confirmationCode.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.confirmationCode)));
            views.confirmationCodeCurrency.setText(order.currency);
        } else {
            views.confirmationCodeLabel.setVisibility(TextView.GONE);
            views.confirmationCodeCurrency.setVisibility(TextView.GONE);
            views.confirmationCode.setVisibility(TextView.GONE);
        }

        // The total price row has no condition and is filled even when the total is zero.
        views.totalPrice.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.totalPrice)));
        views.totalPriceCurrency.setText(order.currency);

    }

    private void setupViews() {
        // Creates the session used by loadIfConnected and the request parameters, so it must run
        // before the first load.
        session = new SessionPrefs(getContext());

        views.toolbarTitle.setText(getString(R.string.order_detail_payment_title));

        // Only the total price label gets the themed text colour.
        AppHelper.setThemedTextColor(getContext(), views.totalPriceLabel);
    }

    /**
     * Requires a network connection first, then a logged-in session; each failure shows a toast
     * and sends nothing.
     */
    private void loadIfConnected() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            if (session.isLoggedIn()) {
                fetchPaymentDetail();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        firstLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ord_de_pa, container, false);
        views = new OrderPaymentFragment.PaymentViews(rootView, getActivity());
        rootView.setTag(views);

        Intent intent = getActivity().getIntent();
        orderUid = intent.getStringExtra(AppHelper.selectedOrderIdKey);

        setupViews();
        // Later view recreations skip the request until onDestroyView() resets the flag.
        if (firstLoad) {
            firstLoad = false;
            loadIfConnected();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Only the last stored request is handled here, before super.onDestroy().
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }


    /**
     * The toolbar title comes from the activity; the rest are found in the fragment root, three
     * views for each optional row plus the total price row.
     */
    public static class PaymentViews {

        public final TextView toolbarTitle;
        public final TextView totalLabel;
        public final TextView totalItem;
        public final TextView totalCurrency;
        public final TextView freightLabel;
        public final TextView freightCharge;
        public final TextView freightCurrency;
        public final TextView confirmationCodeLabel;
        public final TextView confirmationCode;
        public final TextView confirmationCodeCurrency;
        public final TextView totalPriceLabel;
        public final TextView totalPrice;
        public final TextView totalPriceCurrency;

        public PaymentViews(View v, Activity activity) {
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            totalLabel = v.findViewById(R.id.total_item_label);
            totalItem = v.findViewById(R.id.total_item);
            totalCurrency = v.findViewById(R.id.total_item_currency);
            freightLabel = v.findViewById(R.id.freight_charge_label);
            freightCharge= v.findViewById(R.id.freight_charge);
            freightCurrency = v.findViewById(R.id.freight_charge_currency);
            confirmationCodeLabel = v.findViewById(R.id.confirmation_code_label);
            confirmationCode = v.findViewById(R.id.confirmation_code);
            confirmationCodeCurrency = v.findViewById(R.id.confirmation_code_currency);
            totalPriceLabel = v.findViewById(R.id.total_price_label);
            totalPrice = v.findViewById(R.id.total_price);
            totalPriceCurrency = v.findViewById(R.id.total_price_currency);
        }

    }
}

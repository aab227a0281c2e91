/*
 * Shows the result screen for an order whose payment was accepted. On first view creation it
 * checks connectivity and login, then posts the order id, session token and display language to
 * the server with Volley. A successful JSON reply is parsed into an Order, and its number,
 * currency and formatted total are written into the views that ViewHolder looked up. The done
 * button closes the host activity, and the detail button opens ordetact with the same order id.
 * The pending request is held in a field so onDestroy can cancel it.
 */
package com.telrolia.mubeng.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.ord.ordetact;
import com.telrolia.mubeng.model.Order;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptedPaymentFragment extends Fragment {

    private static final String TAG = AcceptedPaymentFragment.class.getSimpleName();

    /**
     * Set to false when onCreateView starts a load and back to true in onDestroyView, so the
     * request runs once per created view. A fragment kept without its view loads again when that
     * view is recreated.
     */
    private Boolean needsLoad = true;

    /**
     * Assigned only by a successful response and null until then; showOrder reads it, so showOrder
     * must run only after it is set.
     */
    private Order order;
    /**
     * Read from the host activity's intent on every view creation and sent as the unique_id
     * parameter.
     */
    private String orderId;

    private StringRequest request;

    private SessionPrefs sessionManager;

    private ViewHolder views;

    private View rootView;

    public AcceptedPaymentFragment() {
    }

    /**
     * Requests the accepted payment of the selected order from the server
     */
    private void requestAcceptedPayment() {
        // The request object is kept in a field so the non-null check in onDestroy can act on it. It
        // stays null if no request was sent.
        request = new StringRequest(
                Request.Method.POST,
                AppHelper.orderViewAcceptedPaymentUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "view_accepted_payment", AppHelper.responseKey, response));
                        try {
                            JSONObject obj = new JSONObject(response);

                            // The server signals failure with a boolean under errorKey. getBoolean
                            // throws JSONException if that key is missing or not a boolean, which
                            // lands in the catch below and shows nothing to the user.
                            if (obj.getBoolean(AppHelper.errorKey)) {
                                String message = obj.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "view_accepted_payment", AppHelper.errorStatusKey, message));
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            } else {
                                // A missing or JSON-null order entry is skipped silently, leaving
                                // the views with their layout defaults.
                                if (!obj.isNull("order")) {
                                    JSONObject jsonOrder = obj.getJSONObject("order");
                                    order = new Order(jsonOrder, 3);

                                    // show order information
                                    showOrder();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures are only logged, with no toast. needsLoad
                        // stays false, so nothing retries until the view is recreated.
                        Log.e(TAG, String.format("[%s][%s] %s",
                                "view_accepted_payment",
                                AppHelper.errorStatusKey,
                                error.getMessage()));
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it builds the POST body, so the token, language and
                // orderId are read at send time, not when the request object is created.
                params.put(AppHelper.tokenKey, sessionManager.getUserToken());
                // getDisplayLanguage returns the language name in the default locale, for example
                // "English" for en_US, not a code such as "en".
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", orderId);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "view_accepted_payment");
    }

    private void showOrder() {
        views.totalPriceCurrency.setText(order.currency);
        views.orderNo.setText(order.orderNo);
        // Uses grouping for the device locale: 150000 becomes "150,000" in en_US and "150.000" in
        // id_ID.
        views.totalPrice.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.totalPrice));
    }

    private void setupViews() {
        // sessionManager is created here, so setupViews must run before checkAndRequest, which
        // calls isLoggedIn on it.
        sessionManager = new SessionPrefs(getContext());

        views.toolbarTitle.setText(getString(R.string.cart_order_accepted_payment_title));

        views.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        views.viewDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is left running, so backing out of the detail screen returns here.
                Intent intent = new Intent(getContext(), ordetact.class);
                intent.putExtra(AppHelper.selectedOrderIdKey, orderId);
                startActivity(intent);
            }
        });

        AppHelper.setThemedTextColor(getContext(), views.paymentDetailLabel);
        AppHelper.setThemedTextColor(getContext(), views.viewDetailButton);
        AppHelper.setThemedBackground(getContext(), views.doneButton);
    }

    private void checkAndRequest() {
        // Either failed check only shows a toast and returns; request then stays null and
        // onDestroy has nothing to cancel.
        if (!AppHelper.isNetworkConnected(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!sessionManager.isLoggedIn()) {
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            return;
        }

        requestAcceptedPayment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        needsLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_ord_ac, container, false);

        views = new ViewHolder(rootView, getActivity());
        rootView.setTag(views);

        orderId = getActivity().getIntent().getStringExtra(AppHelper.selectedOrderIdKey);

        setupViews();

        // The flag is cleared before the checks run, so a failed network or login check is not
        // retried until onDestroyView resets it.
        if (needsLoad) {
            needsLoad = false;

            checkAndRequest();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Volley does not deliver a cancelled request's response, so the listeners cannot touch
        // views or the context after the fragment is gone.
        if (request != null) request.cancel();

        super.onDestroy();
    }

    /**
     * Looks up the screen's views once per inflated layout and is stored as the root view's tag.
     */
    public static class ViewHolder {

        public final TextView toolbarTitle;
        public final TextView orderNo;
        public final TextView totalPrice;
        public final TextView totalPriceCurrency;
        public final TextView paymentDetailLabel;
        public final Button viewDetailButton; // view order detail
        public final Button doneButton; // done

        public ViewHolder(View rootView, Activity activity) {
            // The toolbar title is searched in the activity's view hierarchy, not in the fragment
            // layout, so the host activity must contain toolbar_title when onCreateView runs.
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            orderNo = rootView.findViewById(R.id.order_no);
            totalPrice = rootView.findViewById(R.id.total_price);
            totalPriceCurrency = rootView.findViewById(R.id.total_price_currency);
            paymentDetailLabel = rootView.findViewById(R.id.payment_detail_label);
            viewDetailButton = rootView.findViewById(R.id.view_detail);
            doneButton = rootView.findViewById(R.id.button_done);
        }

    }

}

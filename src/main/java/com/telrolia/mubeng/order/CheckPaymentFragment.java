/*
 * Shows how to pay for a placed order. On first view creation it checks connectivity and login,
 * posts the order id, token and display language with Volley, and parses a successful reply into
 * an Order. showOrder then fills in the total, picks one of three payment-method layouts and
 * writes the rejection warning. The confirm button moves on to ordconpayac and closes the host
 * activity, while the detail button opens ordetact on top of it. The request field lets onDestroy
 * cancel a reply that is still in flight.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.ord.ordconpayac;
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

public class CheckPaymentFragment extends Fragment {

    private static final String TAG = CheckPaymentFragment.class.getSimpleName();

    /**
     * True until onCreateView starts a load; onDestroyView sets it back, so a kept fragment whose
     * view is recreated asks the server again.
     */
    private Boolean needsLoad = true;

    /**
     * Null until a successful reply; showOrder dereferences it, so it may only run from the
     * success path.
     */
    private Order order;
    /**
     * Taken from the host activity's intent on each view creation; both buttons and getParams read
     * this field when they run.
     */
    private String orderId;

    private StringRequest request;

    private SessionPrefs sessionManager;

    private ViewHolder views;

    private View rootView;

    public CheckPaymentFragment() {}

    /**
     * Requests the payment details of the selected order from the server
     */
    private void requestCheckPayment() {
        // The request object is kept in a field so the non-null check in onDestroy can act on the latest
        // one. It stays null if checkAndRequest stopped at the network or login check.
        request = new StringRequest(
                Request.Method.POST,
                AppHelper.orderViewCheckPaymentUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "view_check_payment", AppHelper.responseKey, response));
                        try {
                            JSONObject obj = new JSONObject(response);

                            // A missing or non-boolean errorKey throws JSONException into the
                            // catch below, which only prints the stack trace and shows nothing.
                            if (obj.getBoolean(AppHelper.errorKey)) {
                                String message = obj.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "view_check_payment", AppHelper.errorStatusKey, message));
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            } else {
                                // A missing or JSON-null order entry leaves every view with its
                                // layout default and no message.
                                if (!obj.isNull("order")) {
                                    JSONObject jsonOrder = obj.getJSONObject("order");
                                    order = new Order(jsonOrder, 2);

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
                        // Transport and HTTP errors are only logged, with no toast and no retry
                        // while this view exists.
                        Log.e(TAG, String.format("[%s][%s] %s",
                                "view_check_payment",
                                AppHelper.errorStatusKey,
                                error.getMessage()));
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley reads these at send time when it builds the form body, so sessionManager
                // must already exist, which setupViews ensures.
                params.put(AppHelper.tokenKey, sessionManager.getUserToken());
                // Sends the language name in the current locale, for example "English" for en_US,
                // rather than an ISO code.
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", orderId);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "view_check_payment");
    }

    private void showOrder() {
        // Example: currency "USD" and totalPrice 1500 in the en_US locale give "USD 1,500".
        views.totalPayment.setText(String.format(Locale.getDefault(), "%s %s",
                order.currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(order.totalPrice)));

        // 1: paid to the seller, 2: paid directly, otherwise bank transfer
        if (order.paymentType == 1) {
            views.paymentMethodValue.setText(getString(R.string.order_detail_payment_seller));
            // Branches 1 and 2 show the same views, with the seller text on and the bank layout
            // and information hidden. They differ only in the text source: the order's seller note
            // or a fixed string resource.
            views.paymentSellerText.setVisibility(View.VISIBLE);
            views.paymentJjLayout.setVisibility(View.GONE);
            views.information.setVisibility(View.GONE);

            views.paymentSellerText.setText(order.paymentSellerNote);
        } else if (order.paymentType == 2) {
            views.paymentMethodValue.setText(getString(R.string.order_detail_payment_direct));
            views.paymentSellerText.setVisibility(View.VISIBLE);
            views.paymentJjLayout.setVisibility(View.GONE);
            views.information.setVisibility(View.GONE);

            views.paymentSellerText.setText(getString(R.string.order_detail_payment_direct_note));
        } else {
            // Any paymentType other than 1 or 2, including 0, lands here. Only this branch shows
            // the bank layout and the information line and hides the seller text.
            views.paymentMethodValue.setText(getString(R.string.order_detail_payment_jj));
            views.paymentSellerText.setVisibility(View.GONE);
            views.paymentJjLayout.setVisibility(View.VISIBLE);
            views.information.setVisibility(View.VISIBLE);

            // The checkout_bank_account format receives the account number and then the account
            // name, so its placeholders must match that order and count.
            views.paymentMethodBcaAccount.setText(String.format(
                    Locale.getDefault(),
                    getString(R.string.checkout_bank_account),
                    order.bcaAccountNumber,
                    order.bcaAccountName));

            // The information text embeds the order's confirmation code through the
            // checkout_information format.
            views.information.setText(String.format(
                    Locale.getDefault(),
                    getString(R.string.checkout_information),
                    order.confirmationCode));
        }

        // The warning is written in every branch. The format receives rejectDay and then
        // rejectDate, in that order.
        views.warning.setText(String.format(
                Locale.getDefault(),
                getString(R.string.checkout_warning),
                order.rejectDay,
                order.rejectDate));
    }

    private void setupViews() {
        // Creating sessionManager here is why setupViews must come before checkAndRequest, which
        // calls isLoggedIn.
        sessionManager = new SessionPrefs(getContext());

        views.toolbarTitle.setText(getString(R.string.cart_order_check_payment_title));

        views.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ordconpayac.class);
                intent.putExtra(AppHelper.selectedOrderIdKey, orderId);
                startActivity(intent);
                // Finishing the host activity after starting the confirm screen removes this
                // screen from the back stack, so pressing back on ordconpayac does not return
                // here.
                getActivity().finish();
            }
        });
        views.viewDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ordetact.class);
                intent.putExtra(AppHelper.selectedOrderIdKey, orderId);
                // Unlike confirm, the activity is kept, so backing out of the detail screen comes
                // back to this payment screen.
                startActivity(intent);
            }
        });

        AppHelper.setThemedTextColor(getContext(), views.totalPaymentLabel);
        AppHelper.setThemedTextColor(getContext(), views.paymentMethodLabel);
        AppHelper.setThemedTextColor(getContext(), views.viewDetailButton);
        AppHelper.setThemedBackground(getContext(), views.confirmButton);
    }

    private void checkAndRequest() {
        // A failed check only toasts and returns without creating a request, so request stays null
        // and onDestroy skips the cancel.
        if (!AppHelper.isNetworkConnected(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!sessionManager.isLoggedIn()) {
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            return;
        }

        requestCheckPayment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        needsLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_c_p, container, false);

        views = new ViewHolder(rootView, getActivity());
        rootView.setTag(views);

        orderId = getActivity().getIntent().getStringExtra(AppHelper.selectedOrderIdKey);

        setupViews();

        // The flag limits the request to one per view creation. It is cleared before the checks,
        // so a failed network or login check is not retried until onDestroyView() resets it.
        if (needsLoad) {
            needsLoad = false;

            checkAndRequest();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // A cancelled Volley request never reaches its listeners, so a late reply cannot write to
        // views of a destroyed fragment.
        if (request != null) request.cancel();

        super.onDestroy();
    }

    /**
     * Holds the lookups for one inflated layout and is attached as the root view's tag.
     */
    public static class ViewHolder {

        public final TextView toolbarTitle;
        public final TextView totalPayment;
        public final TextView information;
        public final TextView warning;
        public final TextView paymentMethodBcaAccount;
        public final TextView totalPaymentLabel; // total payment label
        public final TextView paymentMethodLabel; // payment method text
        public final TextView paymentMethodValue; // payment method
        public final TextView paymentSellerText; // payment information text
        public final Button viewDetailButton; // view order detail
        public final Button confirmButton; // confirm payment
        public final RelativeLayout paymentJjLayout;

        public ViewHolder(View rootView, Activity activity) {
            // The toolbar title comes from the activity's hierarchy, not from rootView, so the
            // host layout must provide toolbar_title before onCreateView runs.
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            totalPayment = rootView.findViewById(R.id.total_payment);
            information = rootView.findViewById(R.id.information);
            warning = rootView.findViewById(R.id.warning);
            paymentMethodBcaAccount = rootView.findViewById(R.id.payment_method_bca_account);
            totalPaymentLabel = rootView.findViewById(R.id.total_payment_label);
            paymentMethodLabel = rootView.findViewById(R.id.payment_method_label);
            viewDetailButton = rootView.findViewById(R.id.view_detail);
            confirmButton = rootView.findViewById(R.id.button_confirm);
            paymentMethodValue = rootView.findViewById(R.id.payment_method_value);
            paymentJjLayout = rootView.findViewById(R.id.payment_jj_layout);
            paymentSellerText = rootView.findViewById(R.id.payment_seller_text);
        }

    }

}

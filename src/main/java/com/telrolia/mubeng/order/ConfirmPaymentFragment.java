/*
 * Submits the payment confirmation for the order whose id came in the host activity's intent. It
 * sends as soon as the view is first created and the network and login checks pass. The POST
 * carries the token, display language and order id. The reply is only examined for an error flag,
 * which is shown as a toast, and a successful reply changes nothing on screen. The finish button
 * closes the host activity, and onDestroy cancels the request if it is still pending.
 */
package com.telrolia.mubeng.order;

import android.app.Activity;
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
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmPaymentFragment extends Fragment {

    private static final String TAG = ConfirmPaymentFragment.class.getSimpleName();

    /**
     * True until onCreateView submits; onDestroyView sets it back, so recreating the view of a
     * kept fragment submits the confirmation again.
     */
    private Boolean needsLoad = true;

    private String orderId;

    private StringRequest request;

    private SessionPrefs sessionManager;

    private ViewHolder views;

    private View rootView;

    public ConfirmPaymentFragment() {
    }

    /**
     * Submits the payment confirmation of the selected order to the server
     */
    private void requestConfirmPayment() {
        // Kept in a field so onDestroy can cancel it. It stays null when the network or login
        // check stops checkAndRequest.
        request = new StringRequest(
                Request.Method.POST,
                AppHelper.orderConfirmPaymentUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "confirm_payment", AppHelper.responseKey, response));
                        try {
                            JSONObject obj = new JSONObject(response);

                            // When errorKey is false, nothing else in the reply is read and the
                            // screen stays as laid out.
                            if (obj.getBoolean(AppHelper.errorKey)) {
                                String message = obj.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "confirm_payment", AppHelper.errorStatusKey, message));
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON, or lacks the error fields, shows the
                            // same connection-error text as the offline check.
                            e.printStackTrace();
                            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport and HTTP errors are only logged, so the user sees no sign that the
                // confirmation failed.
                Log.e(TAG, String.format("[%s][%s] %s",
                        "confirm_payment",
                        AppHelper.errorStatusKey,
                        error.getMessage()));
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley reads these at send time, so sessionManager must already be set by
                // setupViews and orderId by onCreateView.
                params.put(AppHelper.tokenKey, sessionManager.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", orderId);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "confirm_payment");
    }

    private void setupViews() {
        sessionManager = new SessionPrefs(getContext());

        views.toolbarTitle.setText(getString(R.string.order_confirm_payment_title));

        views.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the activity destroys this fragment, and onDestroy then cancels the
                // request if its reply has not arrived yet.
                getActivity().finish();
            }
        });

        AppHelper.setThemedBackground(getContext(), views.finishButton);
    }

    private void checkAndRequest() {
        // Either check failing shows a toast and returns without creating a request.
        if (!AppHelper.isNetworkConnected(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!sessionManager.isLoggedIn()) {
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            return;
        }

        requestConfirmPayment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        needsLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fg_ord_conf_pmnt, container, false);

        views = new ViewHolder(rootView, getActivity());
        rootView.setTag(views);

        // Read from the intent on each view creation and used only as the unique_id parameter.
        orderId = getActivity().getIntent().getStringExtra(AppHelper.selectedOrderIdKey);

        setupViews();

        // The flag is cleared before the checks, so an offline or logged-out attempt does not
        // resubmit until onDestroyView() resets it.
        if (needsLoad) {
            // Cleared before checkAndRequest, so an offline or logged-out attempt is not repeated
            // while this view exists.
            needsLoad = false;

            checkAndRequest();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (request != null) request.cancel();

        super.onDestroy();
    }

    public static class ViewHolder {

        public final TextView toolbarTitle;
        public final Button finishButton;

        public ViewHolder(View rootView, Activity activity) {
            // The toolbar title is looked up in the host activity's hierarchy, which must contain
            // toolbar_title when the view is created.
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            finishButton = rootView.findViewById(R.id.button_finish);
        }

    }

}

/*
 * Shows the driver-find screen for a selected order and, once per view lifecycle, posts the order
 * id and a driver flag to the server. The host activity's intent supplies both values, and the
 * flag also chooses between two layouts. The response is checked only for an error, which is shown
 * as a toast, and the finish button closes the host activity.
 */
package com.telrolia.mubeng.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

public class OrderDriverFindFragment extends android.support.v4.app.Fragment {

    private static final String TAG = OrderDriverFindFragment.class.getSimpleName();

    /**
     * Order id from the host intent, sent as unique_id.
     */
    private String orderUid;
    /**
     * Read from the host intent with a default of 0; 1 selects the driver layout, and the value is
     * sent as driver_flag.
     */
    private int driverFlag;
    /**
     * Reset in onDestroyView() and cleared on first view creation, so driver lookup runs once per cycle.
     */
    private Boolean firstLoad = true;

    private SessionPrefs session;
    private View rootView;

    private DriverFindViews views;
    private StringRequest request;

    /**
     * Parameters are built when the request is sent, from the session token, orderUid and
     * driverFlag as they stand at that moment.
     */
    private void fetchDriver() {
        request = new StringRequest(Request.Method.POST, AppHelper.orderDriverFindUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "driver_find", AppHelper.responseKey, response));
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean(AppHelper.errorKey);
                            if (!error) {

                            } else {
                                String errorMessage = jsonResponse.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "driver_find", AppHelper.errorStatusKey, errorMessage));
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
                Log.e(TAG, String.format("[%s][%s] %s", "driver_find", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", orderUid);
                params.put("driver_flag", String.valueOf(driverFlag));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "driver_find");
    }

    private void setupViews() {
        // Creates the session that loadIfConnected and fetchDriver read, so it must run before
        // either of them.
        session = new SessionPrefs(getContext());

        views.toolbarTitle.setText(getString(R.string.order_driver_find_title));
        AppHelper.setThemedBackground(getContext(), views.finishButton);
        views.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * Requires a network connection first, then a logged-in session; each failure shows its own
     * toast and sends nothing.
     */
    private void loadIfConnected() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            if (session.isLoggedIn()) {
                fetchDriver();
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

        Intent intent = getActivity().getIntent();
        orderUid = intent.getStringExtra(AppHelper.selectedOrderIdKey);
        driverFlag = intent.getIntExtra(AppHelper.driverFlagKey, 0);
        int layout = R.layout.fragment_order_driver_find;
        if (driverFlag == 1) {
            layout = R.layout.fragment_order_driver_find_driver;
        }

        rootView = inflater.inflate(layout, container, false);
        views = new DriverFindViews(rootView, getActivity());
        rootView.setTag(views);

        // Runs before loadIfConnected because the session it creates is used there.
        setupViews();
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
     * The toolbar title comes from the activity, and the finish button from the fragment root.
     */
    public static class DriverFindViews {

        public final TextView toolbarTitle;
        public final Button finishButton;

        public DriverFindViews(View v, Activity activity) {
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            finishButton = v.findViewById(R.id.button_finish);
        }

    }
}

/*
 * Fetches the signed-in driver's order history from the server and shows it in a list, with an
 * empty-state text shown instead when there are no orders. onCreateView builds the view holder,
 * restores a saved scroll position and calls loadData, which checks the network and login before
 * requestHistory posts the session token and language. The response listener parses the orders
 * into the orders field, and showOrders binds them to the list. The first visible row is saved on
 * state save and restored after binding, and a result for the payment request code reloads the
 * data.
 */
package com.telrolia.mubeng.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.adapter.summary.OrderSummaryAdapter;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverHistoryFragment extends Fragment {

    /* Class debugging constant */
    private static final String TAG = DriverHistoryFragment.class.getSimpleName();

    /* Variable to access layout elements */
    private View view;
    /**
     * Filled in onCreateView; every method that touches the list or empty text assumes
     * onCreateView has already run.
     */
    private ViewHolder views;

    /* Variable to hold request for history of current driver */
    private StringRequest request;

    /* Variable to hold information of user session */
    private SessionPrefs session;

    /* Refresh data position when scroll */
    private int scrollPosition;

    /* Variable with list of order appear in history of current driver */
    private ArrayList<Order> orders;

    /**
     * Function to perform request to load the historical data of driver's order.
     */
    private void loadData() {
        // With no connection only a toast is shown and no request is sent; when connected but
        // logged out nothing happens at all.
        if (AppHelper.isNetworkConnected(getActivity())) {
            // The session is read again on each load, so getParams sends the token as it stands
            // now.
            session = new SessionPrefs(getActivity());

            if (session.isLoggedIn()) {
                requestHistory();
            }
        }
        else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Function to load order data of current driver by perform request.
     */
    private void requestHistory() {
        // The list stays hidden while the request runs and is shown again only by the success
        // branches below.
        views.list.setVisibility(View.INVISIBLE);

        // Request method 1 is POST
        request = new StringRequest(Request.Method.POST, AppHelper.accountDriverHistoryViewUrl,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, String.format("[%s][%s] %s",
                            "view_driver_history", AppHelper.responseKey, response));

                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // A false error flag means success; a reply without that key throws
                        // JSONException and lands in the catch below.
                        if (!jsonObject.getBoolean(AppHelper.errorKey)) {
                            // isNull is true both for a missing "order" key and for an explicit
                            // JSON null, and either case shows the empty text.
                            if (!jsonObject.isNull("order")) {
                                // A new list from parseDetails replaces the field, so a reload
                                // does not add to earlier results.
                                orders = Order.parseDetails(jsonObject.getJSONArray("order"));
                                views.emptyText.setVisibility(View.GONE);
                                views.list.setVisibility(View.VISIBLE);
                                showOrders();
                            }
                            else {
                                views.emptyText.setVisibility(View.VISIBLE);
                                views.list.setVisibility(View.GONE);
                            }
                        }
                        else {
                            // When the server reports an error, its message is logged and shown as
                            // a toast, and the list stays hidden.
                            String errorMessage = jsonObject.getString(AppHelper.errorMessageKey);
                            Log.e(TAG, String.format("[%s][%s] %s",
                                    "view_driver_history", AppHelper.errorStatusKey, errorMessage));
                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (JSONException e) {
                        // A reply that is not valid JSON only prints the stack trace; the list
                        // keeps the invisible state set before the request.
                        e.printStackTrace();
                    }
                }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures are only logged, with no toast, and the list stays
                // invisible.
                Log.e(TAG, String.format("[%s][%s] %s",
                        "view_driver_history", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {
            // Volley calls getParams when it builds the POST body, after loadData has set session.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(AppHelper.tokenKey, session.getUserToken());
                // getDisplayLanguage gives the language's name in the default locale, such as
                // "English", not a code such as "en".
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "view_driver_history");
    }

    /**
     * Function to show the list of order data appear in driver's history.
     */
    private void showOrders() {
        // An empty parsed list is handled like a null one and shows the empty text.
        if (orders != null && orders.size() > 0) {
            views.list.setVisibility(View.VISIBLE);
            views.emptyText.setVisibility(View.GONE);

            views.list.setAdapter(new OrderSummaryAdapter(
                    getActivity(), R.layout.list_driver_info_history, orders, this));

            if (scrollPosition != 0) {
                // setSelection is posted so that it runs after the list has laid out the new
                // adapter; a saved position of 12 brings row 12 to the top once the rows exist.
                views.list.post(new Runnable() {
                    @Override
                    public void run() {
                        views.list.setSelection(scrollPosition);
                    }
                });
            }

            views.list.setVisibility(View.VISIBLE);
        }
        else {
            views.list.setVisibility(View.GONE);
            views.emptyText.setVisibility(View.VISIBLE);
        }
    }

    public static DriverHistoryFragment newInstance() {
        return new DriverHistoryFragment();
    }

    /**
     * Runs after onCreateView, so the saved index is in place before the asynchronous reply
     * reaches showOrders.
     */
    @Override
    public void onViewStateRestored(Bundle savedState) {
        super.onViewStateRestored(savedState);
        if (savedState != null) {
            scrollPosition = savedState.getInt("SCROLL_POSITION");
        }
    }

    /**
     * Function to initiate session value.
     */
    private void initSession() {
        session = new SessionPrefs(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_driver_info_history, container, false);

        views = new ViewHolder(view, getActivity());
        view.setTag(views);

        initSession();
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("SCROLL_POSITION");
        }
        loadData();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the payment request code triggers a reload; the result code and data are not
        // checked.
        if (requestCode == AppHelper.requestCodePayment) {
            loadData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The index is written to the bundle and kept in the field, so a later showOrders in this
        // instance returns to the same row.
        outState.putInt("SCROLL_POSITION", views.list.getFirstVisiblePosition());
        scrollPosition = views.list.getFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops the held request's listeners from running after destruction; only the
        // most recent request is held.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    /**
     * Class to hold views of layout.
     */
    public static class ViewHolder {
        public final TextView toolbarTitle;
        public final TextView emptyText;
        public final ListView list;

        public ViewHolder(View rootView, Activity activity) {
            // The toolbar title is looked up in the activity's view tree rather than in the
            // fragment's inflated layout.
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            list = (ListView) rootView.findViewById(R.id.order_list);
            emptyText = (TextView) rootView.findViewById(R.id.no_order);
        }
    }

}

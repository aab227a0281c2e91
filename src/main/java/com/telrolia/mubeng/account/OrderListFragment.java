/*
 * Lists the signed-in user's orders from the server in a ListView, and shows a no-orders text when
 * there are none or loading fails. onCreateView builds the ViewHolder and session, restores any
 * saved scroll position, then calls checkLoginAndLoad, which posts the user's token to
 * accountShoppingViewUrl. Order.parseSummaries turns the reply into orders, and showOrders gives
 * them to a new OrderAdapter and scrolls back to scrollPosition. A result carrying
 * AppHelper.requestCodePayment reloads the list, and onDestroy cancels the last request.
 */
package com.telrolia.mubeng.account;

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
import com.telrolia.mubeng.adapter.main.OrderAdapter;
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

/**
 * OrderListFragment
 * Fragment for account order list.
 */
public class OrderListFragment extends Fragment {
    private static final String TAG = OrderListFragment.class.getSimpleName();
    private ViewHolder holder;
    /**
     * Replaced whole by each successful parse, and null until the first order array arrives.
     */
    private ArrayList<Order> orders;
    private SessionPrefs session;
    /**
     * The first visible row to return to after a rebuild; 0 means the list stays at the top and no
     * scroll is posted.
     */
    private int scrollPosition;
    private StringRequest request;
    private View rootView;

    /**
     * check for login status then load network data
     */
    private void checkLoginAndLoad() {
        // Without a network a toast is shown and the list is left alone; if the user is not logged
        // in, nothing is fetched and nothing is shown.
        if (AppHelper.isNetworkConnected(getActivity())) {
            session = new SessionPrefs(getActivity());
            if (session.isLoggedIn()) {
                fetchOrders();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * fetch orders data
     */
    private void fetchOrders() {
        // The list is hidden while loading, and only showOrders makes it visible again. The
        // error-flag and null-order replies return without touching it.
        holder.orderList.setVisibility(View.INVISIBLE);

        request = new StringRequest(Request.Method.POST,
                AppHelper.accountShoppingViewUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "view_account_shopping", AppHelper.responseKey, response));
                        try {
                            JSONObject jObj = new JSONObject(response);

                            if (jObj.getBoolean(AppHelper.errorKey)) {
                                String errorMessage = jObj.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "view_account_shopping", AppHelper.errorStatusKey, errorMessage));

                                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // A null order field stops here with nothing changed, whereas an empty
                            // array reaches showOrders and shows the no-orders text.
                            if (jObj.isNull("order")) {
                                return;
                            }

                            // parse orders
                            orders = Order.parseSummaries(jObj.
                                    getJSONArray("order"));
                            showOrders();
                        } catch (JSONException e) {
                            // A reply that cannot be parsed is reported with the same
                            // no-connection message and empty text as a network error.
                            e.printStackTrace();
                            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                            holder.noOrderText.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "view_account_shopping", AppHelper.errorStatusKey, error.getMessage()));
                Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                holder.noOrderText.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "view_account_shopping");
    }

    /**
     * show orders data
     */
    private void showOrders() {
        // A null list or a list of zero orders removes the ListView from the layout (GONE) and
        // shows noOrderText instead.
        if (orders == null || orders.size() <= 0) {
            holder.orderList.setVisibility(View.GONE);
            holder.noOrderText.setVisibility(View.VISIBLE);

            return;
        }
        holder.orderList.setVisibility(View.VISIBLE);
        holder.noOrderText.setVisibility(View.GONE);

        OrderAdapter adapter = new OrderAdapter(getActivity(),
                R.layout.l_a_s,
                orders,
                this);
        holder.orderList.setAdapter(adapter);

        if (scrollPosition != 0) {
            // setSelection is posted so it runs after the list has laid out the rows of the new
            // adapter.
            holder.orderList.post(new Runnable() {
                @Override
                public void run() {
                    // scroll to current last position
                    holder.orderList.setSelection(scrollPosition);
                }
            });
        }

        holder.orderList.setVisibility(View.VISIBLE);
    }

    /**
     * new instance
     *
     * @return OrderListFragment
     */
    public static OrderListFragment newInstance() {
        return new OrderListFragment();
    }

    /**
     * initialize session manager
     */
    private void initSession() {
        session = new SessionPrefs(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.frg_act_spng, container, false);

        // init view holder and tag
        holder = new ViewHolder(rootView, getActivity());
        rootView.setTag(holder);

        initSession();


        // The scroll position is read both here and in onViewStateRestored(Bundle), so whichever
        // runs supplies it before the fetch completes.
        if (savedInstanceState != null) {
            // set the scroll position when configuration changed
            scrollPosition = savedInstanceState.getInt("SCROLL_POSITION");
        }

        checkLoginAndLoad();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the payment request code triggers a reload; resultCode is not checked, so any
        // result for that code reloads the list.
        if (requestCode == AppHelper.requestCodePayment) {
            checkLoginAndLoad();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the scroll position when configuration changed
        outState.putInt("SCROLL_POSITION", holder.orderList.getFirstVisiblePosition());
        // The field is kept as well, so a view rebuilt without a bundle still returns to the same
        // row.
        scrollPosition = holder.orderList.getFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        if (request != null)
            request.cancel();
        super.onDestroy();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Same key as the one written in onSaveInstanceState(Bundle).
        if (savedInstanceState != null) {
            // set the scroll position when configuration changed
            scrollPosition = savedInstanceState.getInt("SCROLL_POSITION");
        }
    }

    /**
     * view holder for available views
     */
    public static class ViewHolder {
        public final TextView toolbarTitle;
        public final ListView orderList;
        public final TextView noOrderText;

        public ViewHolder(View itemView, Activity parent) {
            // The toolbar title comes from the host activity, while the list and the empty text
            // come from this fragment's view.
            toolbarTitle = (TextView) parent.findViewById(R.id.toolbar_title);
            orderList = (ListView) itemView.findViewById(R.id.order_list);
            noOrderText = (TextView) itemView.findViewById(R.id.no_order);
        }
    }
}

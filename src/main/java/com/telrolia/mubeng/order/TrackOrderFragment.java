/*
 * Shows tracking details for one order. When the view is created it checks the connection and the
 * login, then posts the user's token and the order id from the activity's intent. When the
 * response carries an order, it fills the expedition, service and waybill fields and a list of
 * track entries. onDestroyView sets shouldLoad back to true, so each newly created view fetches
 * again, and onDestroy cancels a request if one was made.
 */
package com.telrolia.mubeng.order;

import android.app.Activity;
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
import com.telrolia.mubeng.orderadapter.TrackHistoryAdapter;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Order;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackOrderFragment extends Fragment {

    private static final String LOG_TAG = TrackOrderFragment.class.getSimpleName();

    /**
     * Holds the latest track request so that onDestroy can cancel it.
     */
    private StringRequest request;
    private SessionPrefs session;
    private String uniqueId;
    private Order order;
    /**
     * True lets the next onCreateView start a fetch; onCreateView clears it before fetching.
     */
    private Boolean shouldLoad = true;

    public static class TrackOrderViewHolder {
        public final TextView toolbarTitle;
        public final TextView expeditionText;
        public final TextView expeditionTypeText;
        public final TextView waybillText;
        public final TextView statusLabel;
        public final ListView trackList;

        public TrackOrderViewHolder(View rootView, Activity context) {
            this.toolbarTitle = (TextView) context.findViewById(R.id.toolbar_title);
            this.expeditionText = (TextView) rootView.findViewById(R.id.expedition_text);
            this.expeditionTypeText = (TextView) rootView.findViewById(R.id.expedition_type_text);
            this.waybillText = (TextView) rootView.findViewById(R.id.waybill_text);
            this.statusLabel = (TextView) rootView.findViewById(R.id.status_order_label);
            this.trackList = (ListView) rootView.findViewById(R.id.track_list);
        }
    }

    private TrackOrderViewHolder views;
    private View rootView;

    /**
     * On success with an order present, it parses the order and binds it; otherwise the views keep
     * their layout contents.
     */
    private void fetchTrack() {
        request = new StringRequest(Request.Method.POST,
                AppHelper.orderViewTrackUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(LOG_TAG, String.format("[%s][%s] %s",
                                "view_track", AppHelper.responseKey, response));
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean(AppHelper.errorKey);

                            if (!error) {
                                // A missing key or a JSON null order is not treated as an error:
                                // nothing is bound and no message is shown.
                                if (!jsonResponse.isNull("order")) {
                                    JSONObject jsonOrder = jsonResponse.getJSONObject("order");
                                    order = new Order(jsonOrder, 5);
                                    bindOrder();
                                }
                            } else {
                                String errorMessage = jsonResponse.getString(AppHelper.errorMessageKey);
                                Log.e(LOG_TAG, String.format("[%s][%s] %s", "view_track", AppHelper.errorStatusKey, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is only printed, with no message to the user.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures are logged only.
                Log.e(LOG_TAG, String.format("[%s][%s] %s", "view_track", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", uniqueId);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "view_track");
    }

    /**
     * Needs order to be set. It fills the three text fields and gives the list a new adapter over
     * the order's track entries, so a repeated fetch redraws the whole list.
     */
    private void bindOrder() {
        views.expeditionText.setText(order.expedition);
        views.expeditionTypeText.setText(order.service);
        views.waybillText.setText(order.waybill);

        TrackHistoryAdapter adapter = new TrackHistoryAdapter(getContext(),
                R.layout.liotr,
                order.tracks);
        views.trackList.setAdapter(adapter);
    }

    /**
     * Besides the title and the themed status label color, this creates session, which
     * loadOrderIfLoggedIn reads, so it must run first.
     */
    private void setupToolbar() {
        session = new SessionPrefs(getContext());

        views.toolbarTitle.setText(getString(R.string.order_track_title));
        AppHelper.setThemedTextColor(getContext(), views.statusLabel);
    }

    /**
     * Checks the connection before the login; either failure shows a short message and no request
     * is made.
     */
    private void loadOrderIfLoggedIn() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            if (session.isLoggedIn()) {
                fetchTrack();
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
        // Resetting the flag here makes a view created later, such as on return from the back
        // stack, fetch the track again.
        shouldLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.frg_trac, container, false);
        this.views = new TrackOrderViewHolder(this.rootView, getActivity());
        this.rootView.setTag(this.views);

        // Must be read before any fetch, since getParams sends it as unique_id.
        uniqueId = getActivity().getIntent().getStringExtra(AppHelper.selectedOrderIdKey);

        setupToolbar();

        if (shouldLoad) {
            shouldLoad = false;
            loadOrderIfLoggedIn();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // A cancelled Volley request delivers no response, so its callbacks cannot reach the views
        // after the fragment is gone.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

}

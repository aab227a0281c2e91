/*
 * Lets the user pick a service and price for the courier already chosen on the order held by the
 * host ctact. initView takes the order and, when online, loadExpeditionTypes posts the courier,
 * weight and origin and destination districts. Every cost entry in the reply is flattened into one
 * ShippingService per row, labelled through formatLabel in the order's currency, while a null
 * expedition_type field finishes the activity with RESULT_OK instead. The first row tap makes the
 * check item appear, and choosing it stores the picked service and its code on the order and goes
 * back.
 */
package com.telrolia.mubeng.cart;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.crt.ctact;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Cart;
import com.telrolia.mubeng.model.ShippingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpeditionTypeFragment extends Fragment {
    private static final String TAG = ExpeditionTypeFragment.class.getSimpleName();

    private View view;
    private ExpeditionTypeHolder holder;

    private StringRequest request;

    /**
     * Becomes true on the first row tap and is never reset; it gates the check item in
     * onCreateOptionsMenu.
     */
    private Boolean hasSelection = false;
    private SessionPrefs session;
    /**
     * Labels parallel to expeditionTypes; the same list position indexes both.
     */
    private String[] expeditionNames;
    private ArrayList<ShippingService> expeditionTypes;
    /**
     * Stays -1 until a row is tapped; the check item only appears after that, so
     * onOptionsItemSelected gets a valid index.
     */
    private int selectedIndex = -1;
    /**
     * Read by getParams for courier, weight and districts and by the label loop for currency, so
     * initView must set it before loading starts.
     */
    private Cart order;

    public ExpeditionTypeFragment() {
        setHasOptionsMenu(true);
    }

    private void loadExpeditionTypes() {
        request = new StringRequest(
                Request.Method.POST,
                AppHelper.getExpeditionTypeUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "view_expedition_type", AppHelper.responseKey, response));

                        try {
                            JSONObject object = new JSONObject(response);
                            if (!object.getBoolean(AppHelper.errorKey)) {
                                if (!object.isNull("expedition_type")) {
                                    JSONArray array = object.getJSONArray("expedition_type");
                                    expeditionTypes = new ArrayList<>();
                                    int length = array.length();

                                    for (int index = 0; index < length; index++) {
                                        // Each provider entry has a code and a costs array, and
                                        // every cost becomes its own row named by the upper-cased
                                        // code plus the service. Example: code abc with services X
                                        // and Y gives two rows, ABC X and ABC Y.
                                        String code = array.getJSONObject(index).getString("code").toUpperCase();
                                        JSONArray costs = array.getJSONObject(index).getJSONArray("costs");
                                        int costsLength = costs.length();

                                        for (int cIndex = 0; cIndex < costsLength; cIndex++) {
                                            ShippingService serviceType = new ShippingService();
                                            serviceType.code = costs.getJSONObject(cIndex).getString("service");
                                            serviceType.name = code + " " + costs.getJSONObject(cIndex).getString("service");

                                            // Only the first entry of each cost array supplies
                                            // price and etd; an empty cost array throws
                                            // JSONException and sends the whole reply to the catch
                                            // below.
                                            JSONObject costData = costs.getJSONObject(cIndex).getJSONArray("cost").getJSONObject(0);
                                            serviceType.price = costData.getInt("value");
                                            serviceType.etd = costData.getString("etd");

                                            expeditionTypes.add(serviceType);
                                        }
                                    }

                                    // Labels are built in a second pass because the array size is
                                    // the total row count across all providers, known only after
                                    // the loop.
                                    length = expeditionTypes.size();
                                    expeditionNames = new String[length];

                                    for (int index = 0; index < length; index++) {
                                        // order.currency is read here, so order must not be null
                                        // when a reply arrives.
                                        expeditionNames[index] = expeditionTypes.get(index).formatLabel(getContext(), order.currency);
                                    }

                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(ExpeditionTypeFragment.this.getActivity(), R.layout.li_ca_ex, expeditionNames);
                                    holder.listView.setAdapter(adapter);
                                    holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                            view.setSelected(true);

                                            selectedIndex = i;

                                            if (!hasSelection) {
                                                hasSelection = true;
                                                getActivity().invalidateOptionsMenu();
                                            }
                                        }
                                    });
                                } else {
                                    // No services are offered for this courier, so the activity
                                    // closes with RESULT_OK rather than showing an empty list.
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                String message = object.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "view_expedition_type", AppHelper.errorStatusKey, message));
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                            // A malformed reply, including one with an empty cost array, shows the
                            // connection error and leaves the list unfilled.
                            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; no toast is shown and the list stays empty.
                Log.e(TAG, String.format("[%s][%s] %s", "view_expedition_type", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                // courier comes from order.courierName, which the expedition screen sets to the chosen
                // expedition name.
                params.put("courier", order.courierName);
                // weight is sent as its decimal string form, such as 1500 for a weight of 1500.
                params.put("weight", String.valueOf(order.weight));
                // The origin parameter is filled from order.originDistrictId and origin_name from
                // order.originDistrictName.
                params.put("origin", String.valueOf(order.originDistrictId));
                params.put("origin_name", order.originDistrictName);
                // The destination is the order's own district, sent as both id and name.
                params.put("destination", String.valueOf(order.districtId));
                params.put("destination_name", order.districtName);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "view_expedition_type");
    }

    private void initView() {
        if (getActivity() instanceof ctact) {
            order = ((ctact) getActivity()).getCartHeader();
        }

        holder.titleView.setText(getString(R.string.cart_select_expedition_type));
        // Loading is started here so that order is already set when getParams and the label loop
        // read it.
        loadIfConnected();
    }

    private void loadIfConnected() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            // session is created only when online; onCreateOptionsMenu reads it only after a row
            // tap, which needs a loaded list.
            session = new SessionPrefs(getActivity());
            loadExpeditionTypes();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frg_cart_exp_type, container, false);
        holder = new ExpeditionTypeHolder(view, getActivity());
        view.setTag(holder);

        initView();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (hasSelection) {
            // Nothing is inflated before the first tap; the premium flag chooses chk_black over
            // chk.
            inflater.inflate(session.isPremiumIconEnabled() ? R.menu.chk_black : R.menu.chk, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.check) {
            // The list entry itself is stored, and serviceCode repeats its service, for example X
            // for the row ABC X.
            order.shippingService = expeditionTypes.get(selectedIndex);
            order.serviceCode = expeditionTypes.get(selectedIndex).code;
            // Going back leaves the chosen service on the shared order object for the host to
            // read.
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancelling keeps the reply from reaching a destroyed fragment, whose listener uses
        // getActivity() and order.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    /**
     * The title is found on the host activity, the list inside this fragment's layout.
     */
    public static class ExpeditionTypeHolder {
        public final TextView titleView;
        public final ListView listView;

        public ExpeditionTypeHolder(View view, Activity activity) {
            titleView = (TextView) activity.findViewById(R.id.toolbar_title);
            listView = (ListView) (view.findViewById(R.id.list));
        }
    }
}

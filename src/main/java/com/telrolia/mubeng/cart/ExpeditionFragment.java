/*
 * Lets the user pick a shipping expedition for the order held by the host ctact. initView takes
 * the order and, when online, loadExpeditions posts to the server and fills a list with the
 * returned expedition names; a null expedition field finishes the activity with RESULT_OK instead.
 * Tapping a row records selectedIndex and, on the first tap, rebuilds the options menu so the
 * check item appears. Choosing check writes the courier name to the order. A type 1 expedition
 * then opens ItmVActivity for a route whose result sets price and route points before going back,
 * while any other type stores a new ShippingService and goes back at once.
 */
package com.telrolia.mubeng.cart;

import android.app.Activity;
import android.content.Intent;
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
import com.telrolia.mubeng.act.itm.ItmVActivity;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Cart;
import com.telrolia.mubeng.model.ShippingService;
import com.telrolia.mubeng.model.RoutePoints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpeditionFragment extends Fragment {
    private static final String TAG = ExpeditionFragment.class.getSimpleName();

    private View view;
    private ExpeditionHolder holder;

    private StringRequest request;

    /**
     * Becomes true on the first row tap and is never reset; onCreateOptionsMenu shows the check
     * item only once it is true.
     */
    private Boolean hasSelection = false;
    private SessionPrefs session;
    /**
     * Parallel to expeditions: position i in both comes from the same server row, so one list
     * position indexes either.
     */
    private String[] expeditionNames;
    private ArrayList<ShippingService> expeditions;

    /**
     * Stays -1 until a row is tapped; the check item cannot appear before that, so
     * onOptionsItemSelected always sees a valid index.
     */
    private int selectedIndex = -1;

    /**
     * Cart header from ctact; this screen writes courierName, serviceCode and shippingService into
     * it, and ExpeditionTypeFragment later sends courierName as its courier parameter.
     */
    private Cart order;

    /**
     * Passing true to setHasOptionsMenu() lets this fragment add the check item to the options menu; without it
     * the menu callback is not called.
     */
    public ExpeditionFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * Each successful reply builds both arrays from scratch, so a reload replaces the choices
     * rather than appending to them.
     */
    private void loadExpeditions() {
        // The first argument is the request method; the token, language and view uid are sent as
        // form parameters from getParams().
        request = new StringRequest(
                Request.Method.POST,
                AppHelper.getExpeditionCourrierUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "view_expedition", AppHelper.responseKey, response));

                        try {
                            JSONObject object = new JSONObject(response);
                            if (!object.getBoolean(AppHelper.errorKey)) {
                                // isNull is true for both an absent key and JSON null; either way
                                // there is nothing to pick, so the activity closes with RESULT_OK
                                // instead of showing an empty list.
                                if (!object.isNull("expedition")) {
                                    JSONArray array = object.getJSONArray("expedition");
                                    int length = array.length();
                                    expeditionNames = new String[length];
                                    expeditions = new ArrayList<>();

                                    for (int index = 0; index < length; index++) {
                                        expeditionNames[index] = array.getJSONObject(index).getString("expedition_name");

                                        ShippingService expedition = new ShippingService();
                                        expedition.name = array.getJSONObject(index).getString("expedition_name");
                                        expedition.type = array.getJSONObject(index).getInt("type");
                                        // A JSON null view_uid is kept as Java null; for type 1
                                        // rows this value is what ItmVActivity receives.
                                        expedition.viewUid = (array.getJSONObject(index).isNull("view_uid")) ? null : array.getJSONObject(index).getString("view_uid");
                                        expeditions.add(expedition);
                                    }

                                    // Rows show only names; the position passed to the click
                                    // listener indexes expeditionNames and expeditions alike.
                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(ExpeditionFragment.this.getActivity(), R.layout.li_ca_ex, expeditionNames);
                                    holder.listView.setAdapter(adapter);
                                    holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                            view.setSelected(true);

                                            selectedIndex = i;

                                            // invalidateOptionsMenu makes onCreateOptionsMenu run
                                            // again; once is enough, because later taps only
                                            // change selectedIndex.
                                            if (!hasSelection) {
                                                hasSelection = true;
                                                getActivity().invalidateOptionsMenu();
                                            }
                                        }
                                    });
                                } else {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                String message = object.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "view_expedition", AppHelper.errorStatusKey, message));
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException je) {
                            // A malformed reply is only logged, so on first load the list stays
                            // empty and no check item can appear.
                            je.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the user gets no message here.
                Log.e(TAG, String.format("[%s][%s] %s", "view_expedition", AppHelper.errorStatusKey, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("app_view_uid", ExpeditionFragment.this.getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "view_expedition");
    }

    /**
     * order must be set before onOptionsItemSelected or onActivityResult can run, since both write
     * to it.
     */
    private void initView() {
        if (getActivity() instanceof ctact) {
            order = ((ctact) getActivity()).getCartHeader();
        }

        holder.titleView.setText(getString(R.string.cart_select_expedition));
        loadIfConnected();
    }

        /**
         * session is created only on the online path; onCreateOptionsMenu reads it only after a
         * row tap, which needs a loaded list and therefore this branch.
         */
        private void loadIfConnected() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            session = new SessionPrefs(getActivity());
            loadExpeditions();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_cart_exp, container, false);
        holder = new ExpeditionHolder(view, getActivity());
        view.setTag(holder);

        initView();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked route's coordinates and price are stored on the selected expedition
        if (requestCode == AppHelper.requestCodeCrop && resultCode == Activity.RESULT_OK) {
            RoutePoints routePoints = new RoutePoints();
            routePoints.originLat = data.getStringExtra("origin_lat");
            routePoints.originLng = data.getStringExtra("origin_lng");
            routePoints.destinationLat = data.getStringExtra("destination_lat");
            routePoints.destinationLng = data.getStringExtra("destination_lng");
            routePoints.customerLat = data.getStringExtra("customer_lat");
            routePoints.customerLng = data.getStringExtra("customer_lng");
            // A missing price extra gives 0; the long is cast to int, so a price above 2147483647
            // would wrap to a negative number.
            long price = data.getLongExtra("price", 0);
            order.shippingService.price = (int) price;
            order.shippingService.routePoints = routePoints;
            // Back is pressed only after a successful route pick; if the pick is cancelled, this
            // screen stays and the order keeps the type 1 service without a price or routePoints
            // from here.
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (hasSelection) {
            // Before the first tap nothing is inflated, which hides the check item; the premium
            // flag chooses the chk_black menu over chk.
            inflater.inflate(session.isPremiumIconEnabled() ? R.menu.chk_black : R.menu.chk, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.check) {
            // courierName is set for both branches, and shippingService and serviceCode are
            // cleared first so nothing from an earlier pick survives.
            order.courierName = expeditionNames[selectedIndex];
            order.shippingService = null;
            order.serviceCode = null;
            ShippingService service = expeditions.get(selectedIndex);
            // Type 1 expeditions need a route chosen in ItmVActivity before going back
            if (service.type == 1) {
                // The list entry itself is stored, so the route price and routePoints set later on
                // order.shippingService change that same object.
                order.shippingService = service;
                // For type 1 the expedition name also serves as the service code, on the service
                // and on the order.
                order.shippingService.code = expeditionNames[selectedIndex];
                order.serviceCode = expeditionNames[selectedIndex];
                Intent listIntent = new Intent(getContext(), ItmVActivity.class);
                listIntent.putExtra(AppHelper.selectedListViewIdKey, service.viewUid);
                listIntent.putExtra(AppHelper.selectedListCourrierFlagKey, 1);
                // The route result comes back to onActivityResult under requestCodeCrop;
                // ItmVActivity receives the expedition's view uid and a courier flag of 1.
                startActivityForResult(listIntent, AppHelper.requestCodeCrop);
            }
            else {
                // Other types leave serviceCode null and attach a new ShippingService before
                // returning.
                order.shippingService = new ShippingService();
                getActivity().onBackPressed();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancelling keeps the list reply from reaching a destroyed fragment, whose listener calls
        // getActivity().
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    /**
     * The title is found on the host activity, the list inside this fragment's layout.
     */
    public static class ExpeditionHolder {
        public final TextView titleView;
        public final ListView listView;

        public ExpeditionHolder(View view, Activity activity) {
            titleView = (TextView) activity.findViewById(R.id.toolbar_title);

            listView = (ListView) (view.findViewById(R.id.list));
        }
    }
}

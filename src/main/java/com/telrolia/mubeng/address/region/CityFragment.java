/*
 * Shows a list of cities for the province stored in the address form and writes the chosen city
 * back into that form. onCreateView builds the view holder and calls setupForm. setupForm takes
 * the Recipient from the host activity, sets the toolbar title and, when the network is up,
 * creates the session and posts the city request. The reply fills two parallel lists of labels and
 * ids that back the list view. Tapping a row records its index and makes the check menu item
 * appear, and pressing that item stores the city and leaves through the activity's back handling.
 */
package com.telrolia.mubeng.address.region;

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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.act.AccountSettingAct;
import com.telrolia.mubeng.act.usr.AddressUpdActivity;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Recipient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityFragment extends Fragment {
    private final static String TAG = CityFragment.class.getSimpleName();
    /**
     * Built in onCreateView before setupForm runs, because the reply handler fills its list view
     * and setupForm writes its title.
     */
    private ViewHolder views;
    private View view;
    /**
     * Created in fetchIfConnected just before the request and stays null when the device was
     * offline. onCreateOptionsMenu reads it only after a row was tapped, and a tap needs a loaded
     * list and so a created session.
     */
    private SessionPrefs session;

    /**
     * Taken from the host activity in setupForm; only AddressUpdActivity and AccountSettingAct
     * supply it.
     */
    private Recipient address; // form values

    // Data variables
    ArrayList<String> cityNames;
    /**
     * cityNames and cityIds are parallel: index i of one matches index i of the other, and a list
     * row's position is used as that index.
     */
    ArrayList<Integer> cityIds;

    // Session variables
    private Boolean itemSelected = false;
    /**
     * Stays -1 until the first row tap. The check item is only inflated after a tap, so it is
     * never used as an index while still -1.
     */
    private int selectedIndex = -1;

    // Volley variables
    private StringRequest cityRequest;

    /**
     * The title comes from the activity's toolbar, not the fragment layout, so an activity must be
     * attached when this is built; the list comes from the fragment's own view.
     */
    public static class ViewHolder {
        public final TextView titleView;
        public final ListView listView;

        public ViewHolder(View view, Activity activity) {
            titleView = (TextView) activity.findViewById(R.id.toolbar_title);
            listView = (ListView) view.findViewById(R.id.list);
        }
    }

    public CityFragment() {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Volley calls getParams to build the POST form body and delivers the reply to onResponse, or
     * a failure to onErrorResponse.
     */
    private void loadCities() {
        // method 1 is POST
        cityRequest = new StringRequest(Request.Method.POST, AppHelper.getCityUrl, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "view_city", AppHelper.responseKey, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppHelper.errorKey);

                    if(!error) {
                        // A reply with no city array ends the host activity with RESULT_OK instead
                        // of showing an empty list.
                        if (!jObj.isNull("city")) {
                            JSONArray jsonArray = jObj.getJSONArray("city");
                            final int cityCount = jsonArray.length();

                            // New lists are made on each reply, so entries from an earlier load
                            // never mix with the new ones.
                            cityNames = new ArrayList<>();
                            cityIds = new ArrayList<>();

                            for (int i = 0; i < cityCount; ++i) {
                                String type = jsonArray.getJSONObject(i).getString("type");
                                // Rows whose type equals the district-type string get its
                                // abbreviated form instead. The label is then type, a space and
                                // the city name, so type T with name N gives "T N".
                                if (type.equals(CityFragment.this.getString(R.string.rajaongkir_city_type_district))) {
                                    type = CityFragment.this.getString(R.string.rajaongkir_city_type_district_abbr);
                                }
                                String cityName = jsonArray.getJSONObject(i).getString("city_name");
                                cityNames.add(type + " " + cityName);
                                cityIds.add(jsonArray.getJSONObject(i).getInt("city_id"));
                            }
                        }
                        else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                            return;
                        }
                    }
                    else {
                        // Get error message
                        String errorMsg = jObj.getString(AppHelper.errorMessageKey);
                        Log.e(TAG, String.format("[%s][%s] %s","view_city",AppHelper.errorStatusKey,errorMsg));
                        // The server's own message is shown, and the list keeps whatever adapter
                        // it had.
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        return;
                    } // error

                } catch (JSONException e) {
                    // A malformed reply, or any row missing a field, returns before the adapter is
                    // set, so no new list is shown.
                    e.printStackTrace();
                    return;
                }

                // The adapter shows cityNames in order, which keeps row positions aligned with
                // cityIds.
                ArrayAdapter<String> arrayAdapter =
                        new ArrayAdapter<>(getActivity(), R.layout.limlip, cityNames);
                views.listView.setAdapter(arrayAdapter);

                views.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        view.setSelected(true);
                        selectedIndex = i;
                        // The menu is rebuilt only on the first tap, when the check item must
                        // appear; later taps just move selectedIndex.
                        if (!itemSelected) {
                            itemSelected = true;
                            getActivity().invalidateOptionsMenu();
                        }
                    }
                });
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s","view_city",AppHelper.errorStatusKey,error.getMessage()));
                // Any Volley failure shows the generic no-connection message rather than the error
                // text.
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The token comes from the session made in fetchIfConnected, and the province id
                // tells the server which province's cities to return.
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put("province", String.valueOf(address.provinceId));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(cityRequest,"view_city");
    }

    /**
     * Must run after views is set, since it writes the toolbar title and the load it starts fills
     * views.listView.
     */
    private void setupForm() {
        if (getActivity() instanceof AddressUpdActivity) {
            address = ((AddressUpdActivity) getActivity()).getAddress();
        }

        else if (getActivity() instanceof AccountSettingAct) {
            address = ((AccountSettingAct) getActivity()).getShipmentAddress();
        }

        views.titleView.setText(getString(R.string.my_list_form_select_city));
        fetchIfConnected();
    }

    private void fetchIfConnected() {
        // When offline, no session or request is made and only a toast is shown, so the list stays
        // empty until a new view is created.
        if (AppHelper.isNetworkConnected(getActivity())) {
            session = new SessionPrefs(getActivity());
            loadCities();
        }
        else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frg_cit, container, false);
        views = new ViewHolder(view, getActivity());
        view.setTag(views);

        // setupForm runs on every view creation, so each new view sends a fresh request.
        setupForm();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Nothing is inflated until a row is tapped, which keeps the check item hidden; the
        // premium setting picks the black icon variant.
        if (itemSelected) {
            inflater.inflate(session.isPremiumIconEnabled() ? R.menu.chk_black : R.menu.chk, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.check) {
            // Only a different city changes the form, so picking the city already stored leaves
            // the district as it was.
            if (address.cityId != cityIds.get(selectedIndex)) {
                address.cityId = cityIds.get(selectedIndex);
                address.cityName = cityNames.get(selectedIndex);
                // A new city makes the old district invalid, so it is reset to -1 and no
                // name.
                address.districtId = -1;
                address.districtName = null;
            }
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops Volley from delivering a reply to a destroyed fragment, where
        // getActivity would return null.
        if (cityRequest != null) {cityRequest.cancel();}
        super.onDestroy();
    }
}

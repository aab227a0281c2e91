/*
 * Lists the districts of the city stored in the address form and stores the one the user picks.
 * onCreateView builds the view holder and calls setupForm. setupForm takes the Recipient from the
 * host activity, sets the toolbar title and, if the network is up, creates the session and posts
 * the city id to the district endpoint. The reply fills two arrays of names and ids sized to its
 * length, and these back the list view. A row tap records the index and shows the check item, and
 * pressing it writes the district into the form and goes back.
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

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistrictFragment extends Fragment {
    private final static String TAG = DistrictFragment.class.getSimpleName();
    /**
     * Set in onCreateView before setupForm, because both the title update and the reply handler
     * use it.
     */
    private ViewHolder views;
    private View view;
    /**
     * Only created when the device is online in fetchIfConnected. onCreateOptionsMenu reads it
     * after a row tap, and a tap is only possible once a reply, and so a session, exists.
     */
    private SessionPrefs session;

    /**
     * Only AddressUpdActivity and AccountSettingAct supply this in setupForm.
     */
    private Recipient address; // form values

    // Data variables
    String[] subdistrictNames;
    /**
     * Parallel to subdistrictNames and reallocated on each reply at the reply's array length, so
     * index i in both arrays describes the same row.
     */
    int[] subdistrictIds;

    // Session variables
    private Boolean itemSelected = false;
    /**
     * Holds -1 until a row is tapped. The check item cannot be pressed before that, so the arrays
     * are never indexed with -1.
     */
    private int selectedIndex = -1;

    // Volley variables
    private StringRequest districtRequest;

    /**
     * The title view is looked up in the activity, where the toolbar lives, and the list in the
     * fragment's own layout.
     */
    public static class ViewHolder {
        public final TextView titleView;
        public final ListView listView;

        public ViewHolder(View view, Activity activity) {
            titleView = (TextView) activity.findViewById(R.id.toolbar_title);
            listView = (ListView) view.findViewById(R.id.list);
        }
    }

    public DistrictFragment() {
        // Required so the check item's callbacks reach this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Volley builds the POST body from getParams and calls back on the main thread with the reply
     * or the failure.
     */
    private void loadDistricts() {
        // method 1 is POST
        districtRequest = new StringRequest(Request.Method.POST, AppHelper.getDistrictUrl, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "view_district", AppHelper.responseKey, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppHelper.errorKey);

                    if(!error) {
                        // A successful reply without a district array closes the host activity
                        // with RESULT_OK.
                        if (!jObj.isNull("district")) {
                            JSONArray jsonArray = jObj.getJSONArray("district");
                            final int districtCount = jsonArray.length();

                            // Both arrays are sized to the reply's count, so an empty array gives
                            // an empty list rather than an error.
                            subdistrictNames = new String[districtCount];
                            subdistrictIds = new int[districtCount];

                            for (int i = 0; i < districtCount; ++i) {
                                subdistrictNames[i] = jsonArray.getJSONObject(i).getString("subdistrict_name");
                                subdistrictIds[i] = jsonArray.getJSONObject(i).getInt("subdistrict_id");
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
                        Log.e(TAG, String.format("[%s][%s] %s","view_district",AppHelper.errorStatusKey,errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        return;
                    } // error

                } catch (JSONException e) {
                    // Any parse failure returns before the adapter is attached, leaving the new
                    // data unshown.
                    e.printStackTrace();
                    return;
                }

                // Array order gives row order, so row position i maps straight to
                // subdistrictIds[i].
                ArrayAdapter<String> arrayAdapter =
                        new ArrayAdapter<>(getActivity(), R.layout.limlip, subdistrictNames);
                views.listView.setAdapter(arrayAdapter);

                views.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        view.setSelected(true);
                        selectedIndex = i;
                        // Only the first tap needs a menu rebuild, because it switches the check
                        // item from hidden to shown.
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
                Log.e(TAG, String.format("[%s][%s] %s","view_district",AppHelper.errorStatusKey,error.getMessage()));
                // Failures show the generic no-connection message, not Volley's message.
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                // The city id stored in the address picks which city's districts the server
                // returns.
                params.put("city", String.valueOf(address.cityId));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(districtRequest,"view_district");
    }

    /**
     * Called from onCreateView after views is built, and starts the load as its last step.
     */
    private void setupForm() {
        if (getActivity() instanceof AddressUpdActivity) {
            address = ((AddressUpdActivity) getActivity()).getAddress();
        }

        else if (getActivity() instanceof AccountSettingAct) {
            address = ((AccountSettingAct) getActivity()).getShipmentAddress();
        }

        views.titleView.setText(getString(R.string.my_list_form_select_district));
        fetchIfConnected();
    }

    private void fetchIfConnected() {
        // Offline, the fragment shows a toast and leaves the list empty without creating a
        // session.
        if (AppHelper.isNetworkConnected(getActivity())) {
            session = new SessionPrefs(getActivity());
            loadDistricts();
        }
        else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frg_dis, container, false);
        views = new ViewHolder(view, getActivity());
        view.setTag(views);

        // Each new view triggers a fresh district request through setupForm.
        setupForm();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Keeps the menu empty until a district is tapped, then inflates the check item, black
        // when the premium icon setting is on.
        if (itemSelected) {
            inflater.inflate(session.isPremiumIconEnabled() ? R.menu.chk_black : R.menu.chk, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.check) {
            // Always overwrites the district, even with the same id, since no field depends on it
            // here.
            address.districtId = subdistrictIds[selectedIndex];
            address.districtName = subdistrictNames[selectedIndex];
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancelling keeps Volley from calling the listeners after the fragment is gone.
        if (districtRequest != null) {districtRequest.cancel();}
        super.onDestroy();
    }
}

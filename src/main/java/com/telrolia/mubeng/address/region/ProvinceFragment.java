/*
 * Lists every province and lets the user pick one for the address form, resetting the lower levels
 * when the choice changes. onCreateView builds the view holder and calls setupForm. setupForm
 * takes the Recipient from the host activity, sets the toolbar title and, when the network is up,
 * creates the session and posts a request carrying only the token and language. The reply fills
 * parallel arrays of names and ids shown in the list view. A tap stores the row index and reveals
 * the check item, and pressing it writes the province and goes back.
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

public class ProvinceFragment extends Fragment {
    private final static String TAG = ProvinceFragment.class.getSimpleName();
    /**
     * Must exist before setupForm runs, since both the title update and the reply handler use it.
     */
    private ViewHolder views;
    private View view;
    /**
     * Created in fetchIfConnected only when online. onCreateOptionsMenu needs it only after a row
     * tap, which cannot happen without a reply.
     */
    private SessionPrefs session;

    /**
     * Filled in setupForm from AddressUpdActivity or AccountSettingAct.
     */
    private Recipient address; // form values

    // Data variables
    String[] provinceNames;
    /**
     * Parallel to provinceNames: both are reallocated from the same reply, so position i in each
     * refers to the same province.
     */
    int[] provinceIds;

    // Session variables
    private Boolean itemSelected = false;
    /**
     * -1 means no row tapped yet. The check item stays hidden in that state, so this is a valid
     * index whenever it is read.
     */
    private int selectedIndex = -1;

    // Volley variables
    private StringRequest provinceRequest;

    /**
     * The title is looked up in the activity because the toolbar belongs to it; the list is inside
     * this fragment's layout.
     */
    public static class ViewHolder {
        public final TextView titleView;
        public final ListView listView;

        public ViewHolder(View view, Activity activity) {
            titleView = (TextView) activity.findViewById(R.id.toolbar_title);
            listView = (ListView) view.findViewById(R.id.list);
        }
    }

    public ProvinceFragment() {
        // Enables the options menu callbacks that show and handle the check item.
        setHasOptionsMenu(true);
    }

    /**
     * The request sends no parent id, since provinces are the top level. Volley fills the body
     * from getParams and calls the listener on the reply.
     */
    private void loadProvinces() {
        // method 1 is POST
        provinceRequest = new StringRequest(Request.Method.POST, AppHelper.getProvinceUrl, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "view_province", AppHelper.responseKey, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppHelper.errorKey);

                    if(!error) {
                        // A successful reply with no province array finishes the host activity
                        // with RESULT_OK.
                        if (!jObj.isNull("province")) {
                            JSONArray jsonArray = jObj.getJSONArray("province");
                            final int provinceCount = jsonArray.length();

                            // Sized from the reply, so a zero-length array gives an empty list.
                            provinceNames = new String[provinceCount];
                            provinceIds = new int[provinceCount];

                            for (int i = 0; i < provinceCount; ++i) {
                                provinceNames[i] = jsonArray.getJSONObject(i).getString("province");
                                provinceIds[i] = jsonArray.getJSONObject(i).getInt("province_id");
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
                        Log.e(TAG, String.format("[%s][%s] %s","view_province",AppHelper.errorStatusKey,errorMsg));
                        // The server-supplied message is shown, and no list is built.
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        return;
                    } // error

                } catch (JSONException e) {
                    // Malformed JSON or a row missing a field returns before the adapter is set.
                    e.printStackTrace();
                    return;
                }

                // Row position equals array index, which is how selectedIndex maps back to
                // provinceIds.
                ArrayAdapter<String> arrayAdapter =
                        new ArrayAdapter<>(getActivity(), R.layout.limlip, provinceNames);
                views.listView.setAdapter(arrayAdapter);

                views.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        view.setSelected(true);
                        selectedIndex = i;
                        // The menu is invalidated only once, on the first tap, to show the check
                        // item; later taps only change the index.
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
                Log.e(TAG, String.format("[%s][%s] %s","view_province",AppHelper.errorStatusKey,error.getMessage()));
                // Volley failures show the generic no-connection message.
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, session.getUserToken());
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                // Only the token and display language are sent, because the province list has no
                // parent filter.
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(provinceRequest,"view_province");
    }

    private void setupForm() {
        if (getActivity() instanceof AddressUpdActivity) {
            address = ((AddressUpdActivity) getActivity()).getAddress();
        }

        else if (getActivity() instanceof AccountSettingAct) {
            address = ((AccountSettingAct) getActivity()).getShipmentAddress();
        }

        views.titleView.setText(getString(R.string.my_list_form_select_province));
        fetchIfConnected();
    }

    private void fetchIfConnected() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            // The session is created here, right before loadProvinces, because getParams reads the
            // token from it.
            session = new SessionPrefs(getActivity());
            loadProvinces();
        }
        else {
            // Without a connection, no request is made and the list stays empty.
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frg_pv, container, false);
        views = new ViewHolder(view, getActivity());
        view.setTag(views);

        // setupForm needs views, which is why it runs after the holder is built.
        setupForm();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Returns with an empty menu until a province is tapped; the premium setting chooses
        // between the two check icons.
        if (itemSelected) {
            inflater.inflate(session.isPremiumIconEnabled() ? R.menu.chk_black : R.menu.chk, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.check) {
            // Only update if the province id is different
            if (address.provinceId != provinceIds[selectedIndex]) {
                // With provinceId 5 stored, picking id 9 stores 9 and its name and clears the four
                // fields below, while picking 5 again leaves everything as it was.
                address.provinceId = provinceIds[selectedIndex];
                address.provinceName = provinceNames[selectedIndex];
                // City and district depend on the province, so they are reset to -1 and no
                // names to force them to be picked again.
                address.cityId = -1;
                address.cityName = null;
                address.districtId = -1;
                address.districtName = null;
            }
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancelling prevents a late reply from reaching a fragment that has already been
        // destroyed.
        if (provinceRequest != null) {provinceRequest.cancel();}
        super.onDestroy();
    }
}

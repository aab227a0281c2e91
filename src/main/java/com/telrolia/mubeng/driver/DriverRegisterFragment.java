/*
 * Screen where a signed-in user applies to become a driver or, once approved, turns order taking
 * on or off and reports a position. onCreateView builds the ViewHolder and runs setupViews, which
 * creates the location client. It then calls initialize, which creates the session and posts
 * fetchAccount. Its reply fills account and calls populateForm, which chooses apply mode for
 * status 0 or update mode for status 2. Each button checks the form, the network, the login and
 * the location permission, reads the last known location, and posts a Volley form request, whose
 * reply may finish the activity or show a map marker. Every queued request is kept in one list so
 * onDestroy can cancel it.
 */
package com.telrolia.mubeng.driver;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.ord.ordetact;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment with the driver registration form, its buttons and the map of the reported position;
 * its state lives only in the fields below and is rebuilt on each view creation.
 */
public class DriverRegisterFragment extends Fragment {
    private static final String TAG = DriverRegisterFragment.class.getSimpleName();
    /**
     * Widget references for the current view; replaced in onCreateView and read by every handler
     * and reply callback.
     */
    private ViewHolder views;
    private View rootView;
    /**
     * Created in initialize; getParams and the login checks read its token and login state.
     */
    private SessionPrefs session;
    /**
     * Last profile parsed from the view reply; populateForm and the active order click listener
     * read it.
     */
    private UserProfile account;
    private Boolean needsReload = true;
    /**
     * Holds only the most recently queued request; requests keeps every queued one, so teardown
     * cancels those still in flight too.
     */
    private StringRequest request;
    private final ArrayList<StringRequest> requests = new ArrayList<>();
    /** True while the map view has been created and resumed and not yet destroyed. */
    private boolean mapCreated;
    /**
     * Set in setupViews before any location read, so the three getLastLocation callers depend on
     * setupViews having run first.
     */
    FusedLocationProviderClient locationClient;

    public DriverRegisterFragment() {
        // Asks the host to include this fragment in options menu callbacks; set in the constructor
        // so it holds before attachment.
        setHasOptionsMenu(true);
    }

    /**
     * Sends the order-taking flag with the device position for an approved driver. The button
     * stays disabled while a request is pending so repeated taps cannot queue duplicates, and each
     * early exit shown below re-enables it.
     */
    private void updateDriver(final Button button) {
        button.setEnabled(false);
        // A failed check leaves field errors on the layouts and only re-enables the button;
        // nothing is sent.
        if (!validateForm()) button.setEnabled(true);
        else {
            if (!AppHelper.isNetworkConnected(getActivity())) {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                button.setEnabled(true);
            } else if (!session.isLoggedIn()) {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                button.setEnabled(true);
            } else {
                // Checkbox state becomes the string form value: checked gives "1", unchecked gives
                // "0".
                final String flag = views.orderCheckBox.isChecked() ? "1" : "0";
                // Asks for permission only when neither fine nor coarse location is granted;
                // either one alone is enough to go on.
                if (ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    // The flow ends here without sending, so after granting the user has to tap
                    // the button again.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            AppHelper.requestCodeChat
                    );
                    Toast.makeText(
                            getContext(),
                            getString(R.string.permission_location_error),
                            Toast.LENGTH_LONG
                    ).show();
                    button.setEnabled(true);
                } else
                    locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(final Location location) {
                            // Only a non-null location reaches the sender, and the button stays
                            // disabled until that request answers.
                            if (location != null) sendDriverOrder(button, flag, location);
                            else {
                                Toast.makeText(
                                        getContext(),
                                        DriverRegisterFragment.this.getString(R.string.permission_location_error),
                                        Toast.LENGTH_LONG
                                ).show();
                                button.setEnabled(true);
                            }
                        }
                    });
            }
        }
    }

    /**
     * Submits the driver application with the typed plate and model, the chosen vehicle type and
     * the given status. populateForm passes 1 from the apply button. Checks run in the same order
     * as in updateDriver.
     */
    private void applyDriver(final Button button, final int status) {
        button.setEnabled(false);
        if (!validateForm()) button.setEnabled(true);
        else {
            if (!AppHelper.isNetworkConnected(getActivity())) {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                button.setEnabled(true);
            } else if (!session.isLoggedIn()) {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                button.setEnabled(true);
            } else {
                // Field values are read now, at tap time, so later edits while the location lookup
                // is pending do not change what is sent.
                final String licensePlate = views.licensePlateInput.getText().toString(), model = views.modelInput.getText().toString();
                // Position in the spinner, which is an index into the vehicle type array bound in
                // setupViews; the first entry sends 0.
                final int driverType = views.typeSpinner.getSelectedItemPosition();
                if (ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            AppHelper.requestCodeChat
                    );
                    Toast.makeText(
                            getContext(),
                            getString(R.string.permission_location_error),
                            Toast.LENGTH_LONG
                    ).show();
                    button.setEnabled(true);
                } else
                    locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(final Location location) {
                            if (location != null)
                                sendDriverAccount(button, licensePlate, model, status, location, driverType);
                            else {
                                Toast.makeText(
                                        getContext(),
                                        DriverRegisterFragment.this.getString(R.string.permission_location_error),
                                        Toast.LENGTH_LONG
                                ).show();
                                button.setEnabled(true);
                            }
                        }
                    });
            }
        }
    }

    /**
     * Posts the order flag and coordinates. On success it shows any server message and, if the
     * reply holds the stored coordinates under result.account, marks them on the map.
     */
    private void sendDriverOrder(final Button button, final String flag, final Location location) {
        request = new StringRequest(
                Request.Method.POST,
                AppHelper.accountDriverUpdateOrderUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "update_account_driver_order", AppHelper.responseKey, response));
                        try {
                            // A reply that is not a JSON object throws here; the catch below
                            // re-enables the button.
                            JSONObject responseObject = new JSONObject(response);
                            // The reply must carry the error flag key; if it is missing,
                            // getBoolean throws and the catch path runs.
                            if (!responseObject.getBoolean(AppHelper.errorKey)) {
                                if (!responseObject.isNull("message")) {
                                    final String message = responseObject.getString("message");
                                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                }
                                if (!responseObject.isNull("result")) {
                                    final JSONObject result = responseObject.getJSONObject("result");
                                    if (!result.isNull("account")) {
                                        final JSONObject accountObject = result.getJSONObject("account");
                                        // Both coordinates must be present; one alone shows
                                        // nothing.
                                        if (!accountObject.isNull("driver_lat") && !accountObject.isNull("driver_lng"))
                                            showLocationOnMap(accountObject.getString("driver_lat"), accountObject.getString("driver_lng"));
                                    }
                                }
                            } else {
                                // Error replies must carry a message under the error message key,
                                // or this throws into the catch.
                                final String message = responseObject.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "update_account_driver_order", AppHelper.errorStatusKey, message));
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            }
                            // Re-enabled on both success and server error, so the user can toggle
                            // the flag again without leaving the screen.
                            button.setEnabled(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            button.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", "update_account_driver_order", AppHelper.errorStatusKey, error.getMessage()));
                        // Network or HTTP failures log and free the button; the user sees no toast
                        // here.
                        button.setEnabled(true);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> form = new HashMap<>();
                form.put(AppHelper.tokenKey, session.getUserToken());
                // Sends the language's display name in the current locale, such as "English", not
                // a code such as "en".
                form.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                form.put("driver_order", flag);
                form.put(AppHelper.appUidKey, DriverRegisterFragment.this.getString(R.string.app_view_uid));
                if (location != null) {
                    form.put("driver_lat", String.valueOf(location.getLatitude()));
                    form.put("driver_lng", String.valueOf(location.getLongitude()));
                }
                return form;
            }
        };
        // The tag names the action; the same string appears in the log lines of this request.
        AppController.getInstance().addToRequestQueue(request, "update_account_driver_order");
        // Also recorded in the list so onDestroy can cancel it together with the others.
        requests.add(request);
    }

    /**
     * Posts the application fields. On success the activity closes with RESULT_OK. On failure the
     * button is re-enabled and the form stays as typed.
     */
    private void sendDriverAccount(final Button button, final String licensePlate, final String model, final int status, final Location location, final  int driverType) {
        request = new StringRequest(
                Request.Method.POST,
                AppHelper.accountDriverUpdateUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "update_account_driver", AppHelper.responseKey, response));
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            if (!responseObject.getBoolean(AppHelper.errorKey)) {
                                if (!responseObject.isNull("message")) {
                                    final String message = responseObject.getString("message");
                                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                                }
                                // The button is not re-enabled on success because the host
                                // activity finishes straight away.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                final String message = responseObject.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "update_account_driver", AppHelper.errorStatusKey, message));
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                // Server-reported errors keep the screen open and let the user
                                // correct the fields and retry.
                                button.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            button.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", "update_account_driver", AppHelper.errorStatusKey, error.getMessage()));
                        button.setEnabled(true);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> form = new HashMap<>();
                form.put(AppHelper.tokenKey, session.getUserToken());
                form.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                form.put("driver_license_plate", licensePlate);
                form.put("driver_model", model);
                // Status is sent as its decimal string; the apply button sends "1".
                form.put("driver_status", String.valueOf(status));
                form.put(AppHelper.appUidKey, DriverRegisterFragment.this.getString(R.string.app_view_uid));
                if (location != null) {
                    form.put("driver_lat", String.valueOf(location.getLatitude()));
                    form.put("driver_lng", String.valueOf(location.getLongitude()));
                }
                // The spinner index becomes text, so the third entry is sent as "2".
                form.put("driver_type", String.valueOf(driverType));
                return form;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "update_account_driver");
        requests.add(request);
    }

    /**
     * Shows the map and places a marker at the given coordinates, which arrive as strings from the
     * server. The map is created and resumed once per view; each call adds another marker, so
     * repeated location replies stack markers on the same map.
     */
    private void showLocationOnMap(final String lat, final String lng) {
        if (lat != null && lng != null) {
            views.mapView.setVisibility(View.VISIBLE);
            // An empty bundle gives the map view no saved state, so a new view always starts from
            // defaults.
            Bundle mapViewBundle = new Bundle();
            // The guard keeps onCreate and onResume to one call per view; onDestroyView clears it
            // after pausing and destroying the map.
            if (!mapCreated) {
                mapCreated = true;
                views.mapView.onCreate(mapViewBundle);
                views.mapView.onResume();
            }
            // The callback runs once the map is ready, which may be after this method returns;
            // coordinates are parsed only then.
            views.mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // The server strings are parsed here, for example "-6.2" and "106.8" become
                    // the point at latitude -6.2, longitude 106.8.
                    final Double latNumber = Double.parseDouble(lat), lngNumber = Double.parseDouble(lng);
                    final LatLng pos = new LatLng(latNumber, lngNumber);
                    googleMap.addMarker(new MarkerOptions().position(pos).title(DriverRegisterFragment.this.getString(R.string.account_driver_map_marker)));
                    googleMap.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                    pos,
                                    getContext().getResources().getInteger(R.integer.account_driver_default_zoom_map)
                            )
                    );
                    // Only continue when a location permission is granted
                    if (ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) return;
                    // setMyLocationEnabled throws a SecurityException without a location
                    // permission, which is why the check above must run first.
                    googleMap.setMyLocationEnabled(true);
                }
            });
        }
    }

    /**
     * Creates the session and loads the profile; with no connection it only shows a toast and
     * leaves the form as it is. Runs on each view creation and again after returning from the
     * active order screen.
     */
    private void initialize() {
        if (AppHelper.isNetworkConnected(getActivity())) {
            session = new SessionPrefs(getActivity());
            fetchAccount();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the driver profile. With an account in the reply it fills the form; with a null
     * account it closes the activity with RESULT_OK. A server error shows the message and leaves
     * the form empty.
     */
    private void fetchAccount() {
        request = new StringRequest(
                Request.Method.POST,
                AppHelper.accountDriverViewUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "view_account_driver", AppHelper.responseKey, response));
                        try {
                            final JSONObject responseObject = new JSONObject(response);
                            if (!responseObject.getBoolean(AppHelper.errorKey)) {
                                if (!responseObject.isNull("account")){
                                    final JSONObject accountObject = responseObject.getJSONObject("account");
                                    // The profile is built from the reply object before
                                    // populateForm reads its driver fields and active order.
                                    account = new UserProfile(accountObject, 2);
                                    populateForm();
                                } else {
                                    // No account in a successful reply ends the screen the same
                                    // way a finished application does.
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                final String message = responseObject.getString(AppHelper.errorMessageKey);
                                Log.e(TAG, String.format("[%s][%s] %s", "view_account_driver", AppHelper.errorStatusKey, message));
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A JSON error only prints the trace; the form keeps whatever it
                            // showed before.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", "view_account_driver", AppHelper.errorStatusKey, error.getMessage()));
                    }
                }
        ) {
            // Only the token, language and app id are sent; the server identifies the account from
            // the token.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> form = new HashMap<>();
                form.put(AppHelper.tokenKey, session.getUserToken());
                form.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                form.put(AppHelper.appUidKey, DriverRegisterFragment.this.getString(R.string.app_view_uid));
                return form;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "view_account_driver");
        requests.add(request);
    }

    /**
     * Fills the form from account and picks the controls for its status. All three status controls
     * are hidden first, so a status other than 0 or 2, for example 1, shows none of them and
     * leaves the fields in their current enabled state.
     */
    private void populateForm() {
        views.licensePlateInput.setText(account.driverLicensePlate);
        views.modelInput.setText(account.driverModel);
        // Only a driverOrder value of exactly 1 checks the box; any other value leaves it
        // unchecked.
        views.orderCheckBox.setChecked(account.driverOrder == 1);
        views.applyButton.setVisibility(View.GONE);
        views.orderCheckBox.setVisibility(View.GONE);
        views.updateButton.setVisibility(View.GONE);
        // Status 0 is apply mode, with editable fields, the apply button and no map.
        if (account.driverStatus == 0) {
            views.applyButton.setVisibility(View.VISIBLE);
            AppHelper.setThemedBackground(getContext(), views.applyButton);
            // Setting the listener again on each populate replaces the earlier one, so a refetch
            // does not stack click handlers.
            views.applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyDriver(views.applyButton, 1);
                }
            });
            views.mapView.setVisibility(View.GONE);
            views.modelInput.setEnabled(true);
            views.licensePlateInput.setEnabled(true);
            views.typeSpinner.setEnabled(true);
        } else if (account.driverStatus == 2) {
            views.orderCheckBox.setVisibility(View.VISIBLE);
            views.updateButton.setVisibility(View.VISIBLE);
            AppHelper.setThemedBackground(getContext(), views.updateButton);
            views.updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDriver(views.updateButton);
                }
            });
            views.modelInput.setEnabled(false);
            views.licensePlateInput.setEnabled(false);
            views.typeSpinner.setEnabled(false);

            // Sending the position here is what makes the map appear for an approved driver,
            // through the reply handled in sendDriverLocation.
            requestLocationUpdate();
        }
        // The active order button appears only when the profile carries an order; its label shows
        // that order's number.
        if (account.order != null) {
            views.activeOrderButton.setVisibility(View.VISIBLE);
            AppHelper.setThemedBackground(getContext(), views.activeOrderButton);
            // The resource string is used as a format pattern with the order number inserted,
            // using the default locale.
            views.activeOrderButton.setText(String.format(
                    Locale.getDefault(),
                    getString(R.string.account_driver_order_active),
                    account.order.orderNo
            ));
            views.activeOrderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the order detail screen with the driver flag and the order id, so it
                    // can show the order from the driver's side.
                    final Intent intent = new Intent(getContext(),ordetact.class);
                    intent.putExtra(AppHelper.driverFlagKey, 1);
                    intent.putExtra(AppHelper.selectedOrderIdKey, account.order.uniqueId);
                    // This request code makes onActivityResult reload the profile when that screen
                    // returns.
                    startActivityForResult(intent, AppHelper.requestCodeAddress);
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the rows below
            // do not move.
            views.activeOrderButton.setVisibility(View.INVISIBLE);
        }
        // The stored type is used directly as the spinner position, matching the index applyDriver
        // sends.
        views.typeSpinner.setSelection(account.driverType);
    }

    /**
     * Sends the current position without any button; it does nothing when offline or logged out,
     * and a missing permission only prompts and shows a toast.
     */
    private void requestLocationUpdate() {
        if (AppHelper.isNetworkConnected(getActivity()) && session.isLoggedIn()) {
            if (ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        AppHelper.requestCodeChat
                );
                Toast.makeText(
                        getContext(),
                        getString(R.string.permission_location_error),
                        Toast.LENGTH_LONG
                ).show();
            } else
                locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(final Location location) {
                        // With no cached fix nothing is sent and the same permission message is
                        // shown.
                        if (location != null) sendDriverLocation(location);
                        else Toast.makeText(
                                getContext(),
                                DriverRegisterFragment.this.getString(R.string.permission_location_error),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
        }
    }

    /**
     * Posts the position and shows the stored coordinates from the reply on the map. It shows no
     * toast, and the reply's error flag is not read here.
     */
    private void sendDriverLocation(final Location location) {
        request = new StringRequest(
                Request.Method.POST,
                AppHelper.accountDriverUpdateLocationUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "update_account_driver_location", AppHelper.responseKey, response));
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            // Only result.account with both coordinates leads to a marker; any
                            // other reply shape is ignored.
                            if (!responseObject.isNull("result")) {
                                final JSONObject result = responseObject.getJSONObject("result");
                                if (!result.isNull("account")) {
                                    final JSONObject accountObject = result.getJSONObject("account");
                                    if (!accountObject.isNull("driver_lat") && !accountObject.isNull("driver_lng"))
                                        showLocationOnMap(accountObject.getString("driver_lat"), accountObject.getString("driver_lng"));
                                }
                            }
                        } catch (JSONException e) {
                            // A JSON error only prints the trace, so the map stays hidden if it
                            // was not already shown.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", "update_account_driver_location", AppHelper.errorStatusKey, error.getMessage()));
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> form = new HashMap<>();
                form.put(AppHelper.tokenKey, session.getUserToken());
                form.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                form.put(AppHelper.appUidKey, DriverRegisterFragment.this.getString(R.string.app_view_uid));
                if (location != null) {
                    form.put("driver_lat", String.valueOf(location.getLatitude()));
                    form.put("driver_lng", String.valueOf(location.getLongitude()));
                }
                return form;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "update_account_driver_location");
        requests.add(request);
    }

    /**
     * Checks both fields before returning, so an empty plate and an empty model show two errors at
     * once and return false. A field with any text passes, even spaces only.
     */
    private Boolean validateForm() {
        Boolean valid = true;
        final String formError = getString(R.string.form_error_empty);
        final String licensePlate = getString(R.string.account_driver_form_license_plate);

        if (views.licensePlateInput.length() == 0) {
            valid = false;
            // The field label is placed into the empty-field message template, giving an error
            // that names the plate field.
            views.licensePlateLayout.setError(String.format(formError, licensePlate));
        }

        final String model = getString(R.string.account_driver_form_model);
        if (views.modelInput.length() == 0) {
            valid = false;
            views.modelLayout.setError(String.format(formError, model));
        }

        return valid;
    }

    /**
     * Static factory that returns a new fragment with no arguments.
     */
    public static DriverRegisterFragment newInstance() {
        return new DriverRegisterFragment();
    }

    /**
     * Prepares the widgets once per view. The location client must exist before initialize, whose
     * reply can lead to requestLocationUpdate.
     */
    private void setupViews() {
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        views.toolbarTitle.setText(getString(R.string.account_driver_update_toolbar_title));
        views.licensePlateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the field's error set by validateForm, so the error disappears
                // as soon as the user types.
                views.licensePlateLayout.setErrorEnabled(false);
            }
        });
        views.modelInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                views.modelLayout.setErrorEnabled(false);
            }
        });
        // The adapter needs a context; without one the spinner is left without items.
        if (getContext() != null) {
            // The vehicle type array gives the spinner entries, and their order defines the
            // indexes sent as driver_type.
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    getContext(),
                    R.layout.simple_spinner_item,
                    getResources().getStringArray(R.array.vehicle_type)
            );
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            views.typeSpinner.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        needsReload = true;
        // The map view created for a location reply is paused and destroyed with the view.
        if (mapCreated) {
            // Cleared before the calls so the next view's first location reply starts its own map
            // again.
            mapCreated = false;
            views.mapView.onPause();
            views.mapView.onDestroy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_driver_register, container, false);
        views = new ViewHolder(rootView, getActivity());
        rootView.setTag(views);

        setupViews();
        initialize();

        return rootView;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == AppHelper.requestCodeAddress) initialize();
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        needsReload = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (request != null)request.cancel();
        for (StringRequest queued : requests) queued.cancel();
        super.onDestroy();
    }

    /**
     * Looks up the widgets once per view. The toolbar title is taken from the activity, so it must
     * exist in the activity layout; all the others come from the fragment's own layout.
     */
    public static class ViewHolder {

        public final TextView toolbarTitle;
        public final TextInputLayout licensePlateLayout;
        public final TextInputEditText licensePlateInput;
        public final TextInputLayout modelLayout;
        public final TextInputEditText modelInput;
        public final Button applyButton;
        public final CheckBox orderCheckBox;
        public final Button updateButton;
        public final Button activeOrderButton;
        public final Spinner typeSpinner;
        public final MapView mapView;

        public ViewHolder(final View v, final Activity a) {
            toolbarTitle = a.findViewById(R.id.toolbar_title);
            licensePlateInput = v.findViewById(R.id.driver_license_plate);
            licensePlateLayout = v.findViewById(R.id.driver_license_plate_layout);
            modelInput = v.findViewById(R.id.driver_model);
            modelLayout = v.findViewById(R.id.driver_model_layout);
            applyButton = v.findViewById(R.id.button_apply);
            orderCheckBox = v.findViewById(R.id.driver_order);
            updateButton = v.findViewById(R.id.button_update);
            activeOrderButton = v.findViewById(R.id.driver_order_active);
            typeSpinner = v.findViewById(R.id.type_spinner);
            mapView = v.findViewById(R.id.map_view);
        }
    }
}

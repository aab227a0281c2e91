/*
 * Tracks the device through the fused location provider and posts each fix, with the order
 * reference, to the order location endpoint. It then places or moves driver and customer markers
 * on a map from the server's reply. Nothing runs until startOrderTracking supplies the map and
 * order id; it builds a GoogleApiClient, and once connected, onConnected asks for updates every
 * five seconds. From then on onLocationChanged, reportLocation, sendLocationUpdate and the
 * response listener form the loop. trackingStarted guards each lifecycle use of the client: onStop
 * removes updates and disconnects, and onStart reconnects.
 */
package com.telrolia.mubeng.act.tracking;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.Listing;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationTrackingAct extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = LocationTrackingAct.class.getSimpleName();
    private SessionPrefs sessionManager;
    private StringRequest locationUpdateRequest;

    /**
     * Set to true by startOrderTracking before connecting, and false in onCreate. Every lifecycle
     * method checks it before touching mGoogleApiClient, which is null until startOrderTracking
     * runs.
     */
    public boolean trackingStarted = false;

    private GoogleMap mMap;
    private String orderId;
    String lastUpdateTime;
    /**
     * Holds the latest fix and stays null until the first onLocationChanged, so reportLocation
     * sends nothing before then.
     */
    Location lastLocation;
    LocationRequest mLocationRequest;
    GoogleApiClient mGoogleApiClient;
    /**
     * Both are created from the first usable coordinates in a reply and moved afterwards.
     * startOrderTracking nulls them so the next reply creates new ones.
     */
    private Marker customerMarker, driverMarker;

    /**
     * Latitude and longitude arrive as decimal strings. A reply updates markers only when its
     * error key is false and it has a non-null order object.
     */
    private void sendLocationUpdate(final String latitude, final String longitude) {
        locationUpdateRequest = new StringRequest(Request.Method.POST,
                AppHelper.locationUpdateOrderUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "location_update_order", AppHelper.responseKey, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.getBoolean(AppHelper.errorKey)) {
                        if (!jsonObject.isNull("order")) {
                            jsonObject = jsonObject.getJSONObject("order");
                            // The coordinates are skipped when a field is missing, is JSON null,
                            // or holds the text "null". Any of these leaves the driver marker
                            // unchanged.
                            if (!jsonObject.isNull("driver_lat") && !jsonObject.getString("driver_lat")
                                    .equals("null") && !jsonObject.isNull("driver_lng") && !jsonObject.
                                    getString("driver_lng").equals("null")) {
                                // This stays 0 when courrier_type is absent, which selects the
                                // generic driver icon unless 0 equals one of the Listing type
                                // constants.
                                int vehicleType = 0;
                                if (!jsonObject.isNull("courrier_type")) {
                                    vehicleType = jsonObject.getInt("courrier_type");
                                }
                                // getDouble also parses numeric strings such as "3.5". A
                                // non-numeric value throws JSONException, which is caught below
                                // and skips the customer update too.
                                LatLng loc = new LatLng(jsonObject.getDouble("driver_lat")
                                        , jsonObject.getDouble("driver_lng"));
                                // The icon is chosen only when the marker is created, so a later
                                // change of courrier_type does not change it.
                                if (driverMarker == null) {
                                    MarkerOptions markerOptions =
                                            new MarkerOptions().position(loc)
                                                    .title(getString(R.string.item_view_courrier_driver));
                                    // Driver icon depends on the courier vehicle type
                                    markerOptions.icon(vehicleType == Listing.TYPE_CAR ? BitmapDescriptorFactory.fromResource(R.drawable.ic_car_circle)
                                            : vehicleType == Listing.TYPE_MINI_TRUCK ? BitmapDescriptorFactory.fromResource(R.drawable.ic_truck_mini_circle)
                                            : vehicleType == Listing.TYPE_TRUCK ? BitmapDescriptorFactory.fromResource(R.drawable.ic_truck_circle)
                                            : vehicleType == Listing.TYPE_MINI_BUS ? BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_mini_circle)
                                            : vehicleType == Listing.TYPE_BUS ? BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_circle)
                                            : vehicleType == Listing.TYPE_TRICYCLE ? BitmapDescriptorFactory.fromResource(R.drawable.ic_tricycle_circle)
                                            : vehicleType == Listing.TYPE_SERVICE ? BitmapDescriptorFactory.fromResource(R.drawable.ic_service_circle)
                                            : vehicleType == Listing.TYPE_OTHER ? BitmapDescriptorFactory.fromResource(R.drawable.ic_other_circle)
                                            : BitmapDescriptorFactory.fromResource(R.drawable.ic_driver_circle));
                                    driverMarker = mMap.addMarker(markerOptions);
                                } else {
                                    driverMarker.setPosition(loc);
                                }
                            }

                            // These fields are read from the same order object as the driver's,
                            // with the same missing, null and "null" checks.
                            if (!jsonObject.isNull("customer_lat") && !jsonObject.getString("customer_lat")
                                    .equals("null") && !jsonObject.isNull("customer_lng") && !jsonObject.
                                    getString("customer_lng").equals("null")) {
                                LatLng loc = new LatLng(jsonObject.getDouble("customer_lat")
                                        , jsonObject.getDouble("customer_lng"));
                                if (customerMarker == null) {
                                    MarkerOptions markerOptions =
                                            new MarkerOptions().position(loc)
                                                    .title(getString(R.string.item_view_courrier_customer)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_person));
                                    customerMarker = mMap.addMarker(markerOptions);
                                } else {
                                    customerMarker.setPosition(loc);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply or a missing error key ends here, and both markers stay
                    // where they were.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is only logged; the next location fix sends a fresh one.
                Log.e(TAG, String.format("[%s][%s] %s", "location_update_order",
                        AppHelper.errorMessageKey, error.getMessage()));
            }
        }) {
            // Volley calls this when it builds the POST body, so token and orderId are read then,
            // while latitude and longitude were fixed when sendLocationUpdate was called.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppHelper.tokenKey, sessionManager.getUserToken());
                // This sends the language's display name in the default locale, for example
                // "English", not a code such as "en".
                params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                params.put(AppHelper.appUidKey, getString(R.string.app_view_uid));
                params.put("lat", latitude);
                params.put("lng", longitude);
                params.put("order_unique_id", orderId);
                return params;
            }
        };
        // Only the newest request is kept in locationUpdateRequest, so earlier ones stay in the queue
        // unless they are cancelled elsewhere.
        AppController.getInstance().addToRequestQueue(locationUpdateRequest, "location_update_order");
    }

    /**
     * When services are unavailable, it shows the Play services error dialog with request code 0
     * and returns false, so startOrderTracking builds no client.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
            return false;
        }
        return true;
    }

    private void reportLocation() {
        // A fix that fails any of these checks is dropped, not queued; the next fix tries again.
        if (lastLocation != null && AppHelper.isNetworkConnected(this) && sessionManager.isLoggedIn()) {
            String latitude = String.valueOf(lastLocation.getLatitude());
            String longitude = String.valueOf(lastLocation.getLongitude());
            sendLocationUpdate(latitude, longitude);
        }
    }

    /**
     * No recovery is done here; updates resume only through onConnected or another lifecycle
     * request.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * startOrderTracking passes 5000 and 5000, so fixes come about every five seconds and no
     * faster, using high accuracy.
     */
    protected void configureLocationRequest(long intervalInMillis, long fastestIntervalInMillis) {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(intervalInMillis);
        mLocationRequest.setFastestInterval(fastestIntervalInMillis);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix triggers one POST, so a five-second interval gives about twelve requests a
        // minute while reporting is allowed.
        lastLocation = location;
        lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        reportLocation();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // connect() is asynchronous, so this callback is the usual place where updates start,
        // after startOrderTracking and after each reconnect in onStart.
        if (trackingStarted) {
            requestLocationUpdates();
        }
    }

    /**
     * A failed connection is ignored, so no updates arrive and no message is shown.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * The caller passes the map that markers go on and the order reference sent as
     * order_unique_id. It may be called again to switch orders.
     */
    public void startOrderTracking(GoogleMap googleMap, String reference) {
        mMap = googleMap;
        orderId = reference;
        customerMarker = null;
        driverMarker = null;
        if (checkPlayServices()) {
            configureLocationRequest(5000, 5000);
            // A client from an earlier call stops its updates and disconnects before it is replaced.
            if (trackingStarted) {
                removeLocationUpdates();
                mGoogleApiClient.disconnect();
            }
            // This activity receives the connection callbacks and the location fixes.
            mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            // Set before connect() so that onConnected, when it fires, sees tracking as started.
            trackingStarted = true;
            mGoogleApiClient.connect();
            // Normally false right after connect(); this covers an already connected client, and
            // onConnected handles the rest.
            if (mGoogleApiClient.isConnected()) {
                requestLocationUpdates();
            }
        }
    }

    /**
     * With neither fine nor coarse location granted, it asks for both and returns;
     * onRequestPermissionsResult calls it again on a grant. The fused API replaces an earlier
     * request for the same listener, so repeated calls from onConnected and onResume do not stack.
     */
    protected void requestLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager
                .PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission
                    .ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}
                    , AppHelper.requestCodeOrder);
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    protected void removeLocationUpdates() {
        // Only a connected client takes the call; one still connecting has no updates yet.
        if (trackingStarted && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * No layout is set here; the layout and map setup are left to code that calls
     * startOrderTracking.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionPrefs(this);
        trackingStarted = false;
    }

    /**
     * Releases the client if tracking was started and it is still held.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackingStarted) {
            removeLocationUpdates();
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Only the superclass runs, so updates continue while paused and stop in onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestLocationUpdates asks with requestCodeOrder.
        if (requestCode == AppHelper.requestCodeOrder) {
            // grantResults[0] is the fine location result, since it was listed first. The extra
            // checks accept either permission being granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission
                    .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission
                            .ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                if (trackingStarted) {
                    requestLocationUpdates();
                }
            } else {
                // On denial only the toast is shown; trackingStarted stays true but no updates are
                // registered.
                Toast.makeText(this, getString(R.string.permission_location_error),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests again only when connected; an unconnected client gets its request from
        // onConnected.
        if (trackingStarted && mGoogleApiClient.isConnected()) {
            requestLocationUpdates();
        }
    }

    @Override
    public void onStart() {
        // Reconnects the client that onStop disconnected, with the same async pattern as
        // startOrderTracking.
        super.onStart();
        if (trackingStarted) {
            mGoogleApiClient.connect();
            if (mGoogleApiClient.isConnected()) {
                requestLocationUpdates();
            }
        }
    }

    @Override
    public void onStop() {
        // Only the newest request is held, so only that one is cancelled here.
        if (locationUpdateRequest != null)
            locationUpdateRequest.cancel();
        // Updates and the client stop with the screen; onStart connects again and onConnected
        // requests the updates anew.
        if (trackingStarted) {
            removeLocationUpdates();
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }
}

/*
 * Helpers that set up the simulated device and query the test server for the courier tests.
 * deviceAt grants the location permissions, enables the GPS provider and sets its last known
 * position, built by at. geocoderFinds makes one address the sole answer in TripGeocoder's shared
 * static list. post sends a form-encoded POST to the server at the mubeng.baseUrl system property
 * and parses the reply as one JSON object.
 */
package com.telrolia.mubeng.courier;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The device side of the courier tests: position, geocoder answers, and the server's state. */
public final class Trips {

    /**
     * Only static helpers are offered, so no instance is ever made.
     */
    private Trips() {
    }

    /** Grants the location permission and puts the device at the point. */
    public static void deviceAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        // Both fine and coarse permissions are granted, so a check for either one passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(lat, lng));
    }

    /**
     * Builds a GPS position at the point, timed now; accuracy, altitude and speed are left unset.
     */
    public static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The geocoder's next answers (by name and by position; needs TripGeocoder): one Indonesian address. */
    public static void geocoderFinds(String line, double lat, double lng) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        address.setCountryCode("ID");
        address.setLatitude(lat);
        address.setLongitude(lng);
        // Clearing first makes this address the only answer, whatever an earlier call put in the
        // shared list.
        TripGeocoder.answer.clear();
        TripGeocoder.answer.add(address);
    }

    /** Asks the stand-in server as the token's user, as the app would (form POST). */
    public static JSONObject post(String path, String token, String... pairs) throws Exception {
        // The body always starts with hl=English and the encoded token, and then adds each
        // name=value pair. Names go in raw and values URL-encoded, so ("a","1","b","x y") ends the
        // body with &a=1&b=x+y. An odd number of pairs throws ArrayIndexOutOfBoundsException.
        StringBuilder body = new StringBuilder("hl=English&token=").append(URLEncoder.encode(token, "UTF-8"));
        for (int i = 0; i < pairs.length; i += 2) {
            body.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        // The base URL property must end with a slash; the path account/driver_view requests
        // <base>api/v3/account/driver_view.php.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("mubeng.baseUrl") + "api/v3/" + path + ".php").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // getInputStream throws for an HTTP error status, so an error reply fails the test instead
        // of returning JSON.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // An empty reply or a JSON array throws JSONException here.
        return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }
}

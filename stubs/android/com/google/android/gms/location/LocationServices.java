// Stand-in for com.google.android.gms.location.LocationServices (Play services Location, which no registry serves).
// Location comes from the host's LocationManager: updates from its best enabled provider for the
// request's accuracy.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            // The client's connection state is never checked, whereas the real API throws for a
            // client that is not connected.
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
            String provider = manager.getBestProvider(criteria, true);
            if (provider == null) {
                return;
            }
            android.location.LocationListener relay = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            relays.put(listener, relay);
            // Only the interval reaches the LocationManager; the request's fastest interval is
            // ignored, so updates never come faster than the interval.
            manager.requestLocationUpdates(provider, request.getInterval(), 0, relay, Looper.getMainLooper());
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener relay = relays.remove(listener);
            if (relay != null) {
                ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(relay);
            }
        }
    };

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}

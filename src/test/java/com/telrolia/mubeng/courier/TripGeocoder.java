package com.telrolia.mubeng.courier;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The device's geocoder for the courier tests: every Geocoder the app makes answers, by name and
 * by position, with the addresses the test set last (Robolectric's own keeps them per instance).
 */
@Implements(Geocoder.class)
public class TripGeocoder {
    /**
     * This list is static, so every Geocoder instance answers the same. The resetter empties it
     * between tests.
     */
    static final List<Address> answer = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // A copy is returned, so the app changing the result does not change the stored answer.
        return new ArrayList<>(answer);
    }

    @Implementation
    protected void getFromLocationName(String locationName, int maxResults, Geocoder.GeocodeListener listener) {
        listener.onGeocode(new ArrayList<>(answer));
    }

    /**
     * Robolectric calls this between tests when this shadow is in use.
     */
    @Resetter
    public static void reset() {
        answer.clear();
    }
}

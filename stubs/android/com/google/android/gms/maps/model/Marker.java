// Stand-in for com.google.android.gms.maps.model.Marker (Play services Maps, which no registry serves).
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Only stores the position; the Maps library also moves the marker on the map.
     */
    public void setPosition(LatLng latlng) {
        position = latlng;
    }

    public String getTitle() {
        return title;
    }
}

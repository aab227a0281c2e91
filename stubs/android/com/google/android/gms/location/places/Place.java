// Stand-in for com.google.android.gms.location.places.Place (Play services Places, which no registry serves).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    CharSequence getName();

    LatLng getLatLng();
}

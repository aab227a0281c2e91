// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Play services Maps, which no registry serves).
// It only names the image; the placeholder map draws no icons.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

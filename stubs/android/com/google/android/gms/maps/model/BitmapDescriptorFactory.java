// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Play services Maps, which no registry serves).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

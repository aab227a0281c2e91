// Stand-in for com.google.android.gms.location.LocationListener (Play services Location, which no registry serves).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

// Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Play services Location, which no registry
// serves). The real methods return a PendingResult<Status>, which no caller here reads.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}

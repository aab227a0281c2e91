// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Play services base, which no registry serves).
// The stand-ins answer from the host's own services, so Play services count as available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /**
     * Always SUCCESS, whatever the device, unlike the real check.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error the user could resolve can occur here, so there is no dialog (null, as for SUCCESS). */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}

/*
 * Stand-in for Google Play services' GooglePlayServicesUtil, which no served package holds: Play
 * services count as present on this machine.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS in this stub; the real call checks the device's Play services.
        return ConnectionResult.SUCCESS;
    }
}

// Stand-in for the push SDK's device registration: it logs each token refresh it is told of.
package com.swrve.unity.gcm;

import android.util.Log;

public class SwrveGcmDeviceRegistration {
    public static void onTokenRefreshed() {
        // Only logs; no registration happens.
        Log.i("SwrveGcmDeviceRegistration", "onTokenRefreshed");
    }
}

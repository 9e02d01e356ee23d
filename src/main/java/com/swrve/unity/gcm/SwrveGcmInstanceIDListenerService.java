/*
 * Passes each instance ID token refresh callback on to the static onTokenRefreshed of the device
 * registration class.
 */
package com.swrve.unity.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

public class SwrveGcmInstanceIDListenerService extends InstanceIDListenerService
{
    @Override
    public void onTokenRefresh()
    {
        SwrveGcmDeviceRegistration.onTokenRefreshed();
    }
}

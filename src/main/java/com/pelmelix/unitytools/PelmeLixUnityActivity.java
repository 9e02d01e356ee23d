/*
 * Main Unity player activity that forwards how it was launched to Unity and tracks whether it is
 * in the foreground. Each created or new intent has its data URL, and for notification origins its
 * extras, sent to Unity at once when Unity reports ready, or persisted otherwise. The static
 * activityActive flag is true from onCreate or onResume until onPause or onDestroy, and
 * TpLocalNotifReceiver reads it to skip notifications while the app is visible. It also queues an
 * advertising ID lookup on a shared worker thread and relays permission results for request code
 * 999 to Unity.
 */
package com.pelmelix.unitytools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.swrve.unity.gcm.MainActivity;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class PelmeLixUnityActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static PelmeLixUnityActivity activity;
    public static boolean activityActive;
    private final String TAG = this.getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Call to ask for Google Advertising ID
        retrieveGoogleAdId(this);
        // Runs before activity is assigned, so getActivity still returns the previous instance or
        // null during this call.
        handleActivityIntent(getIntent());

        activity = this;
        // Flag should be set before processing push intent below and then to false in onPause
        activityActive = true;
        MainActivity.processIntent(getApplicationContext(), getIntent());
    }

    @Override
    protected void onResume(){
        // Flag should be set before processing push intent below and then to false in onPause
        activityActive = true;
        super.onResume();
        // processIntent gets the current intent on every resume, including the first one right
        // after onCreate and any intent stored by onNewIntent.
        MainActivity.processIntent(getApplicationContext(), getIntent());
    }

    @Override
    protected void onPause() {
        // Once false, TpLocalNotifReceiver posts local notifications again.
        activityActive = false;
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        activityActive = false;
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
       super.onNewIntent(intent);
       // getIntent() is updated here, so onResume processes the new intent.
       setIntent(intent);
       // Only URL and extras forwarding runs here; the push intent step waits for the onResume
       // that follows.
       handleActivityIntent(intent);
    }

    public static PelmeLixUnityActivity getActivity()
    {
        return activity;
    }

    // ~ GAID retrieval ================================================================================================
    private volatile String googleAdId;
    /**
     * Shared by all instances; lookups run one at a time in queue order, and the handler logs any
     * throwable that escapes a task.
     */
    private static Executor exec = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NotNull Runnable runnable) {
            Thread retval = new Thread(runnable);
            retval.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    Log.e(getClass().getName(), throwable.getMessage());
                }
            });
            return retval;
        }
    });

    private void retrieveGoogleAdId(final Activity activity) {
        exec.execute(new Runnable() {
            @Override
            public void run() {
                // A missing class is only logged; the lookup below still runs and its Throwable
                // catch covers the error.
                try {
                    Class.forName(
                            "com.google.android.gms.ads.identifier.AdvertisingIdClient",
                            false,
                            getClass().getClassLoader());
                } catch (ClassNotFoundException e) {
                    Log.e(getClass().getName(), "GAID retrieval failed, GPGS not available");
                }

                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    googleAdId = idInfo.getId();
                    Log.d(getClass().getName(), "GAID retrieved: " + googleAdId);
                } catch (Throwable t) {
                    Log.e(getClass().getName(), "GAID retrieval failed: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Null until the background lookup succeeds; volatile so a value written on the worker thread
     * is seen by the calling thread.
     */
    public String getGoogleAdId() {
        return googleAdId;
    }
    // ~ Permissons ================================================================================================

    private void handleActivityIntent(Intent intent) {
        try {
            Bundle notifBundle = intent.getExtras();
            Uri launchUrl = intent.getData();
            if (launchUrl != null) {
                // A launch URL goes straight to Unity only when its SDK object is ready; otherwise
                // it is stored under PENDING_LAUNCH_DATA instead.
                if (UnitySupport.getSdkObjectReady()) {
                    UnitySupport.sendUnityMessage(UnitySupport.METHOD_OPEN_URL, launchUrl.toString());
                } else {
                    TpPersistedData.setPersistedString(this, TpPersistedData.PENDING_LAUNCH_DATA, launchUrl.toString());
                }
            }

            // Only extras whose origin is "omniata" or "tp_local" are forwarded; any other or
            // missing origin skips the notification step.
            if (notifBundle != null
                    && notifBundle.containsKey("origin")
                    && !notifBundle.getString("origin").isEmpty()
                    && (notifBundle.getString("origin").equals("omniata")
                    || notifBundle.getString("origin").equals("tp_local"))) {

                JSONObject json = new JSONObject();
                // Every extra is turned into its string form, so numbers such as schedule_delay
                // arrive as strings; a null extra value throws and lands in the catch below.
                for (String key : notifBundle.keySet()) {
                    json.put(key, notifBundle.get(key).toString());
                }

                // Both Unity and tracking must report ready; if either is not, the else branch
                // stores the JSON.
                if(UnitySupport.getUnityIsReady() && UnitySupport.getTrackingIsReady()) {
                    UnitySupport.sendUnityMessage(UnitySupport.METHOD_LAUNCH_FROM_PUSH, json.toString());
                } else {
                    // Unity was not ready, lets stash the intent data which is relevant to be processed when Unity is ready
                    TpPersistedData.setPersistedString(this, TpPersistedData.PENDING_NOTIF_LAUNCH_ACTION, json.toString());
                }
            }
        } catch (Exception ex) {
            // Any failure ends this method with a warning; a launch URL handled above stays
            // forwarded or stored.
            Log.w(TAG, "Failed building intent forwarding", ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Same packing as in the web view activity: one JSON object per permission, joined by "|",
        // sent even when empty.
        if (requestCode == 999) {
            Log.d(getClass().getName(), "Permission request result callback...");
            StringBuilder callbackPayload = new StringBuilder();
            int index = 0;
            for (String permission : permissions) {
                if (callbackPayload.length() > 0) callbackPayload.append("|");
                JSONObject permObj = new JSONObject();
                try {
                    permObj.put("Permission", permission);
                    permObj.put("RawStatus", grantResults[index]);
                    callbackPayload.append(permObj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                index++;
            }
            UnitySupport.sendUnityMessage(UnitySupport.METHOD_PERMISSION_CALLBACK, callbackPayload.toString());
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

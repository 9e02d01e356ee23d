/*
 * Activity built on the web view plugin's AndroidPlugin that, on creation, queues a background
 * lookup of the advertising ID and publishes itself through a static field. The lookup runs on one
 * shared single-thread executor and stores the ID in a volatile field, which getGoogleAdId reads
 * through the static instance; it stays null until a lookup succeeds. Permission results for
 * request code 999 are packed into one string and sent to Unity, and other codes go to the
 * superclass.
 */
package com.pelmelix.unitytools;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.onevcat.uniwebview.AndroidPlugin;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class PelmeLixUniWebViewActivity extends AndroidPlugin implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Holds the most recently created instance; getGoogleAdId reads through it, so it must not be
     * called before any onCreate.
     */
    public static PelmeLixUniWebViewActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        retrieveGoogleAdId(this);
        activity = this;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    public static PelmeLixUniWebViewActivity getActivity()
    {
        return activity;
    }

    // ~ GAID retrieval ================================================================================================
    private volatile String googleAdId;

    /**
     * Static, so every instance queues its lookup on the same worker thread, one task after
     * another; the handler logs the message of any throwable that escapes a task.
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
                try {
                    // Probes for the Play services class without initializing it; a missing class
                    // is only logged, and the lookup below still runs, its Throwable catch
                    // covering the resulting error.
                    Class.forName(
                            "com.google.android.gms.ads.identifier.AdvertisingIdClient",
                            false,
                            getClass().getClassLoader());
                } catch (ClassNotFoundException e) {
                    Log.e(getClass().getName(), "GAID retrieval failed, GPGS not available");
                }

                try {
                    // This call must not run on the main thread, hence the executor rather than a
                    // direct call from onCreate.
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    googleAdId = idInfo.getId();
                    Log.d(getClass().getName(), "GAID retrieved: " + googleAdId);
                } catch (Throwable t) {
                    Log.e(getClass().getName(), "GAID retrieval failed: " + t.getMessage());
                }
            }
        });
    }
    // ~ Permissons ================================================================================================

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each result becomes a JSON object and the objects are joined by "|"; one granted and one
        // denied permission give
        // {"Permission":"a","RawStatus":0}|{"Permission":"b","RawStatus":-1}. An empty permissions
        // array still sends an empty payload.
        if (requestCode == 999) {
            Log.d(getClass().getName(), "Permission request result callback...");
            StringBuilder callbackPayload = new StringBuilder();
            int index = 0;
            for (String permission : permissions) {
                // The separator goes only before later entries, so the payload has no leading or
                // trailing "|".
                if (callbackPayload.length() > 0) callbackPayload.append("|");
                JSONObject permObj = new JSONObject();
                try {
                    permObj.put("Permission", permission);
                    // grantResults is read at the same position as the current permission.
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

    public static String getGoogleAdId() {
        return activity.googleAdId;
    }
}

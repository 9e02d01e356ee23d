/*
 * Hands the Application object to UnityActivityManager's singleton through initialize, once, when
 * the process creates it.
 */
package com.pelmelix.unitytools;

import android.app.Application;

public class PelmeLixUnityApplication extends Application {
    private static final String TAG = "PelmeLixUnity";

    @Override
    public void onCreate() {
        super.onCreate();

        UnityActivityManager.getInstance().initialize(this);
    }
}

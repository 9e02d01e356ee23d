package com.pelmelix.unitytools;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Process-wide watcher of the application's activities; it keeps the activity that is in front.
 */
public class UnityActivityManager implements Application.ActivityLifecycleCallbacks {

    private static final UnityActivityManager instance = new UnityActivityManager();

    private Application application;
    private Activity currentActivity;

    public static UnityActivityManager getInstance() {
        return instance;
    }

    /**
     * Registers the lifecycle callbacks once; later calls do nothing.
     */
    public synchronized void initialize(Application application) {
        if (this.application != null) {
            return;
        }
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

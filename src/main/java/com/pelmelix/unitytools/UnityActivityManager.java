/*
 * Keeps one process-wide Application reference in an eagerly created singleton; only the first
 * non-null application passed to initialize is kept.
 */
package com.pelmelix.unitytools;

import android.app.Application;

/**
 * Process-wide holder of the application, set up once when the process starts.
 */
public class UnityActivityManager {

    private static final UnityActivityManager instance = new UnityActivityManager();

    private Application application;

    public static UnityActivityManager getInstance() {
        return instance;
    }

    /**
     * Keeps the application given first; later calls do nothing.
     */
    public synchronized void initialize(Application application) {
        // A null argument leaves the field null, so a later call can still set it.
        if (this.application != null) {
            return;
        }
        this.application = application;
    }
}

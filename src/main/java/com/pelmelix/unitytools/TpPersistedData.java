/*
 * Reads and writes strings in one private SharedPreferences store, opening it lazily and caching
 * it in a static field shared by all three methods.
 */
package com.pelmelix.unitytools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Manages persisted data
 */
public class TpPersistedData
{
    public static final String SCHEDULED_NOTIFS_KEY = "scheduledLocaNotifs";

    public static final String PENDING_NOTIF_LAUNCH_ACTION = "pendingNtifLaunchAction";
    public static final String PENDING_LAUNCH_DATA = "pendingLaunchData";

    private static final String sharedPrefsStoreName = "tp.sdk.settings";
    /**
     * Set from whichever Context reaches a method first. Later calls reuse it and ignore the
     * Context they are given.
     */
    private static SharedPreferences sp;

    public static void setPersistedString(Context context, String key, String value) {
        if (null == sp) {
            sp = context.getSharedPreferences(
                    sharedPrefsStoreName, Context.MODE_PRIVATE);
        }

        // apply() updates the in-memory values at once and writes to disk in the background, so an
        // immediate read already sees the new value.
        sp.edit().putString(key, value).apply();
    }

    public static String getPersistedString(Context context, String key) {
        if (null == sp) {
            sp = context.getSharedPreferences(
                    sharedPrefsStoreName, Context.MODE_PRIVATE);
        }

        // A key that is absent yields the empty string. Callers read that as "nothing stored".
        return sp.getString(key, "");
    }

    public static void clearKey(Context context, String key) {
        if (null == sp) {
            sp = context.getSharedPreferences(
                    sharedPrefsStoreName, Context.MODE_PRIVATE);
        }

        sp.edit().remove(key).apply();
    }
}

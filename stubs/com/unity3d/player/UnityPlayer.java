// Stand-in for the Unity engine's UnityPlayer: each message is logged under the tag "UnityPlayer"
// as "gameObject.method: message", so a run shows exactly what Unity would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Logs instead of calling into the engine.
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}

// Stand-in for the push SDK's Unity activity helper: it logs each intent it is handed.
package com.swrve.unity.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MainActivity {
    public static void processIntent(Context context, Intent intent) {
        // Only logs; the push SDK really handles the intent.
        Log.i("MainActivity", "processIntent: " + intent);
    }
}

// Stand-in for Google Play services' advertising-id client, which needs the Play services app:
// it gives one random id for the whole process.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String PROCESS_ID = UUID.randomUUID().toString();

    /**
     * Works on any thread here; Play services throws on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(PROCESS_ID);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}

/*
 * Registers the device with Google Cloud Messaging for a sender ID on a background thread and
 * passes the resulting registration ID to Unity. A reflective class check comes first, so builds
 * without the messaging library only log an error. The messaging instance is created once and kept
 * in a static field for later calls.
 */
package com.pelmelix.unitytools.gcm;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelmelix.unitytools.PelmeLixUnityActivity;
import com.pelmelix.unitytools.UnitySupport;

import java.io.IOException;

/**
 * Helper class for GCM registration used when Google Cloud Messaging is included in the build.
 */
public class TpGcmUtil {
    private static final String TAG = TpGcmUtil.class.getSimpleName();
    private static GoogleCloudMessaging gcm;

    public static void registerWithGcmInBackground( final String senderId ) {
        try {
            // Passing false for initialize only checks that the class can be found, without
            // running its static initializers.
            Class.forName( "com.google.android.gms.gcm.GoogleCloudMessaging", false, TpGcmUtil.class.getClassLoader() );
        }
        catch( ClassNotFoundException ceNotFound )
        {
            Log.e( TAG, "GC Registration aborted - GoogleCloudMessaging not available" );
            return;
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground( Void... params ) {
                try
                {
                    if( gcm == null )
                        gcm = GoogleCloudMessaging.getInstance( PelmeLixUnityActivity.getActivity() );

                    Log.d( TAG, "GCM registration, about to register with senderId " + senderId );
                    // The register call blocks on the network, which is why it runs inside
                    // doInBackground.
                    String regId = gcm.register( senderId );
                    UnitySupport.sendUnityMessage( UnitySupport.METHOD_GCM_REGISTRATION_COMPLETE, regId );
                }
                catch( IOException ioe )
                {
                    // On failure Unity receives no message; only this warning is logged.
                    Log.w( TAG, "There was an error registering with GCM: " + ioe.getMessage() );
                }

                // The result is ignored because onPostExecute is not overridden.
                return "";
            }
        }.execute( null, null, null );
    }
}

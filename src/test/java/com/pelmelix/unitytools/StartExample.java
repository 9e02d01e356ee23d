/*
 * Runs the app's start as one walk-through and prints what happened: the manifest's Application
 * class, the launcher activity, the device info, and every message logged for Unity. It does not
 * extend AppTestBase, so static state is not reset before it runs.
 */
package com.pelmelix.unitytools;

import android.app.Application;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does (the Application from the manifest, then the launcher activity)
 * and plays Unity's part at start. Run it with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        PelmeLixUnityActivity activity = AppTestBase.launcher().setup().get();
        System.out.println("Launcher activity: " + activity.getClass().getName());

        // Unity's part: the SDK object, Unity and tracking report ready, then the game asks for device info.
        UnitySupport.setSdkObjectReady();
        UnitySupport.setUnityIsReady();
        UnitySupport.setTrackingIsReady();
        // This is the same JSON text that PushAndDeviceTest checks field by field.
        System.out.println("Device info: " + NativeAppInfo.getCompleteDeviceInfo(activity));

        // Prints every UnityPlayer log line of the run, whatever the game object.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("Unity received: " + item.msg);
        }
    }
}

/*
 * Base for the Robolectric tests: before each test it puts the static fields of the app's classes
 * back to their starting values, by reflection where they are private. It also offers helpers to
 * build the launcher activity, to read what the UnityPlayer class logged for one method, and to
 * poll for a result produced on another thread.
 */
package com.pelmelix.unitytools;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts each test as a new process would: Robolectric keeps one class loader for all tests, so the
 * static state that the app's classes begin with is set back here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void newProcessState() throws Exception {
        // These names must match UnitySupport's private static fields exactly; getDeclaredField
        // throws NoSuchFieldException for a renamed one, which fails every test in setup.
        for (String name : new String[] {"sdkIsReady", "unityIsReady", "trackingReady",
                "notificationsIconResourceName", "notificationsSoundResourceName"}) {
            Field field = UnitySupport.class.getDeclaredField(name);
            field.setAccessible(true);
            // The target is null because the fields are static; boolean fields go back to false
            // and every other type to null.
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        // TpPersistedData's static field is cleared too, so no test sees a value left by an
        // earlier test's application.
        Field sp = TpPersistedData.class.getDeclaredField("sp");
        sp.setAccessible(true);
        sp.set(null, null);
        // The activities' static references and the front flag are reset so getActivity and
        // activityActive begin as in a fresh process.
        PelmeLixUnityActivity.activity = null;
        PelmeLixUnityActivity.activityActive = false;
        PelmeLixUniWebViewActivity.activity = null;
    }

    /** The launcher activity, started by the launch intent that Android would use. */
    static ActivityController<PelmeLixUnityActivity> launcher() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER entry, so the test
        // starts whichever activity the manifest names; it gives null when there is none.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        return Robolectric.buildActivity(PelmeLixUnityActivity.class, launch);
    }

    /** The texts that Unity received for the method, as the UnityPlayer stand-in logged them. */
    static List<String> unityMessages(String method) {
        String prefix = "PelmeLixSDK." + method + ": ";
        List<String> texts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.startsWith(prefix)) texts.add(item.msg.substring(prefix.length()));
        }
        return texts;
    }

    /** Waits up to five seconds for work on a background thread to give a non-null result. */
    static <T> T eventually(Callable<T> result) throws Exception {
        // Polls every 10 ms; after five seconds it returns the last result, which may still be
        // null, so callers must assert on it.
        long end = System.currentTimeMillis() + 5000;
        T value = result.call();
        while (value == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            value = result.call();
        }
        return value;
    }
}

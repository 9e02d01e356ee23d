/*
 * Tests the launcher activity's bookkeeping of the activity in front, and how launch URLs and
 * notification-launch extras reach Unity: at once when the matching readiness flags are set, or
 * stored until they are. It also checks that both activities read the same advertising id. Intents
 * handed to the push helper are counted through its "MainActivity" log tag, and Unity's messages
 * are read through unityMessages.
 */
package com.pelmelix.unitytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

/** Jobs 1 to 4: start, launch URL, launch from a notification, advertising id. */
public class LaunchTest extends AppTestBase {

    private static int pushIntents() {
        // Each processIntent call on the push helper logs one line under this tag, so the count is
        // the number of intents passed on so far.
        return ShadowLog.getLogsForTag("MainActivity").size();
    }

    private static String lastPushIntentLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MainActivity");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void startCreatesTheAppAndTracksTheLauncherInFront() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PelmeLixUnityApplication);
        ActivityController<PelmeLixUnityActivity> controller = launcher().create();
        assertEquals(controller.get(), PelmeLixUnityActivity.getActivity());
        // onCreate already passes the launch intent on once; each later resume passes it on once
        // more, giving the 2 and 3 below.
        assertEquals(1, pushIntents());

        controller.start().resume();
        assertTrue(PelmeLixUnityActivity.activityActive);
        assertEquals(2, pushIntents());
        controller.pause();
        assertFalse(PelmeLixUnityActivity.activityActive);
        controller.resume();
        assertEquals(3, pushIntents());

        // A second launcher instance leaves the flag true, and destroying that instance sets it
        // false even though the first one was resumed.
        ActivityController<PelmeLixUnityActivity> second = launcher().create();
        assertTrue(PelmeLixUnityActivity.activityActive);
        second.destroy();
        assertFalse(PelmeLixUnityActivity.activityActive);
    }

    @Test
    public void launchUrlReachesUnityAtOnceWhenTheSdkObjectIsReady() {
        ActivityController<PelmeLixUnityActivity> controller = launcher().setup();
        // With the SDK object ready first, a URL that arrives through onNewIntent is sent straight
        // away instead of stored.
        UnitySupport.setSdkObjectReady();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/level/3")));
        assertEquals(Collections.singletonList("game://open/level/3"), unityMessages("OpenURL"));
    }

    @Test
    public void storedLaunchUrlIsDeliveredOnceWhenTheSdkObjectBecomesReady() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/shop"));
        Robolectric.buildActivity(PelmeLixUnityActivity.class, view).setup();
        // Before the SDK object is ready the URL is only stored; the second ready call adds
        // nothing, so the stored URL is cleared once delivered.
        assertTrue(unityMessages("OpenURL").isEmpty());

        UnitySupport.setSdkObjectReady();
        UnitySupport.setSdkObjectReady();
        assertEquals(Collections.singletonList("game://open/shop"), unityMessages("OpenURL"));
    }

    private static Intent notificationTap(String origin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PelmeLixUnityActivity.class);
        intent.putExtra("origin", origin);
        intent.putExtra("title", "Daily bonus");
        // Put as an int, but the JSON sent to Unity must carry it as the string "60".
        intent.putExtra("schedule_delay", 60);
        return intent;
    }

    @Test
    public void launchFromNotificationSendsItsExtrasWhenUnityAndTrackingAreReady() throws Exception {
        ActivityController<PelmeLixUnityActivity> controller = launcher().setup();
        UnitySupport.setUnityIsReady();
        UnitySupport.setTrackingIsReady();
        Intent tap = notificationTap("tp_local");
        controller.newIntent(tap);
        // The tap arrives through newIntent, and the resume after it hands that same intent to the
        // push helper, as the last log line shows.
        controller.pause().resume();
        assertEquals("processIntent: " + tap, lastPushIntentLog());

        // The method name is spelled as the app sends it; each extra becomes a string field of one
        // JSON object.
        JSONObject sent = new JSONObject(unityMessages("LaunchFromPushNotitification").get(0));
        assertEquals("tp_local", sent.getString("origin"));
        assertEquals("Daily bonus", sent.getString("title"));
        assertEquals("60", sent.getString("schedule_delay"));
    }

    @Test
    public void storedLaunchActionIsDeliveredOnceAndOtherOriginsAreIgnored() throws Exception {
        // Cold launch from an omniata notification: Unity alone being ready is not enough,
        // tracking must be ready too, and a second tracking-ready call sends nothing more.
        Robolectric.buildActivity(PelmeLixUnityActivity.class, notificationTap("omniata")).setup();
        UnitySupport.setUnityIsReady();
        assertTrue(unityMessages("LaunchFromPushNotitification").isEmpty());
        UnitySupport.setTrackingIsReady();
        UnitySupport.setTrackingIsReady();
        assertEquals(1, unityMessages("LaunchFromPushNotitification").size());
        assertEquals("omniata", new JSONObject(unityMessages("LaunchFromPushNotitification").get(0)).getString("origin"));

        // A campaign origin is neither sent nor stored; getPersistedString gives "" when no action
        // is pending.
        launcher().setup().newIntent(notificationTap("campaign"));
        assertEquals(1, unityMessages("LaunchFromPushNotitification").size());
        assertEquals("", TpPersistedData.getPersistedString(PelmeLixUnityActivity.getActivity(), TpPersistedData.PENDING_NOTIF_LAUNCH_ACTION));
    }

    @Test
    public void advertisingIdIsFetchedByEitherActivity() throws Exception {
        final PelmeLixUnityActivity unity = launcher().setup().get();
        Robolectric.buildActivity(PelmeLixUniWebViewActivity.class).setup();

        // The id is fetched on a background thread, so it is polled; both activities and
        // UnitySupport must report the one id the AdvertisingIdClient gives for the process.
        String fromUnityActivity = eventually(unity::getGoogleAdId);
        String fromWebView = eventually(PelmeLixUniWebViewActivity::getGoogleAdId);
        assertNotNull(fromUnityActivity);
        assertEquals(fromUnityActivity, UnitySupport.getGoogleAdId());
        assertEquals(fromUnityActivity, fromWebView);
    }
}

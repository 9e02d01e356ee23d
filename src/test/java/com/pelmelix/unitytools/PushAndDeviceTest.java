/*
 * Tests push registration, which runs off the main thread and either sends the registration id to
 * Unity or logs under TpGcmUtil. It also covers the twelve-field device-info JSON, the
 * phone-or-tablet rule, the hand-off of a token refresh to the push SDK's device registration, and
 * the two forced crashes.
 */
package com.pelmelix.unitytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.swrve.unity.gcm.SwrveGcmInstanceIDListenerService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 10 to 13: push registration, device info, token refresh, forced crashes. */
public class PushAndDeviceTest extends AppTestBase {

    @Test
    public void pushRegistrationSendsTheRegistrationIdToUnity() throws Exception {
        launcher().setup();
        // Registration finishes on a background thread, so the callback text is polled; it must be
        // a non-empty id.
        UnitySupport.registerWithGcm("1234567890");
        String regId = eventually(() -> unityMessages("GCMRegistrationCallback").isEmpty()
                ? null : unityMessages("GCMRegistrationCallback").get(0));
        assertNotNull(regId);
        assertFalse(regId.isEmpty());
    }

    @Test
    public void refusedPushRegistrationIsLoggedAndSendsNothing() throws Exception {
        launcher().setup();
        // An empty sender id makes register throw IOException, which is only logged, so Unity gets
        // no callback.
        UnitySupport.registerWithGcm("");
        assertNotNull(eventually(() -> ShadowLog.getLogsForTag("TpGcmUtil").stream()
                .filter(item -> item.msg.startsWith("There was an error registering with GCM")).findFirst().orElse(null)));
        assertTrue(unityMessages("GCMRegistrationCallback").isEmpty());
    }

    @Test
    public void completeDeviceInfoHoldsTheTwelveFields() throws Exception {
        Activity activity = launcher().setup().get();
        // A known Android id is written to secure settings so the info can be checked against it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        JSONObject info = new JSONObject(NativeAppInfo.getCompleteDeviceInfo(activity));
        assertEquals(12, info.length());
        assertEquals("com.meltarel.photofinishtwo", info.getString("packageName"));
        assertEquals("1.0", info.getString("versionName"));
        assertEquals("1", info.getString("versionCode"));
        // osVersionNumber is the SDK level Robolectric emulates, 35 in these runs.
        assertEquals(35, info.getInt("osVersionNumber"));
        assertEquals("9774d56d682e549c", info.getString("androidId"));
        assertEquals(NativeAppInfo.getDeviceModel(), info.getString("deviceModel"));
        assertEquals(NativeAppInfo.getLocaleLanguage(), info.getString("localeLanguage"));
        assertEquals("phone", info.getString("deviceFamily"));
    }

    @Test
    public void deviceFamilyIsTabletWithoutARadioOrWithALargeScreen() {
        Activity phone = launcher().setup().get();
        TelephonyManager telephony = (TelephonyManager) phone.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a phone radio the device counts as a tablet; with GSM it is a phone again on the
        // same small screen.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("tablet", NativeAppInfo.getDeviceFamily(phone));
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals("phone", NativeAppInfo.getDeviceFamily(phone));

        // A 1280 by 800 dp screen makes even a GSM device a tablet; the qualifiers apply to
        // activities created afterwards, so a new launcher is built.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi");
        Activity large = launcher().setup().get();
        shadowOf((TelephonyManager) large.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals("tablet", NativeAppInfo.getDeviceFamily(large));
    }

    @Test
    public void tokenRefreshIsHandedToTheDeviceRegistration() {
        // The listener's onTokenRefresh must call SwrveGcmDeviceRegistration.onTokenRefreshed
        // exactly once, which logs one line.
        Robolectric.setupService(SwrveGcmInstanceIDListenerService.class).onTokenRefresh();
        assertEquals(1, ShadowLog.getLogsForTag("SwrveGcmDeviceRegistration").size());
    }

    @Test
    public void forcedCrashesThrowOnTheCallerAndOnTheUiThread() throws Exception {
        launcher().setup();
        // This crash throws on the calling thread.
        assertThrows(RuntimeException.class, UnitySupport::crashWithRuntimeException);

        // Called off the main thread, crashWithOutOfRange posts its throw to the main looper, so
        // the exception surfaces only when the looper is idled.
        Thread unityThread = new Thread(UnitySupport::crashWithOutOfRange);
        unityThread.start();
        unityThread.join();
        assertThrows(IndexOutOfBoundsException.class, ShadowLooper::idleMainLooper);
    }
}

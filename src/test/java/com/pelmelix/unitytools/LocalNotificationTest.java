/*
 * Tests that scheduling a local notification sets a wake-up alarm whose broadcast targets
 * TpLocalNotifReceiver, and records the id in a comma-separated persisted list. Cancelling must
 * keep that list and the alarms in step. The receiver must post a notification that reopens the
 * launcher only when the launcher is not in front, the origin is local and there is a message.
 * Robolectric's shadow alarm and notification managers expose what the code set or posted.
 */
package com.pelmelix.unitytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 8 and 9: scheduling local notifications, and showing them. */
public class LocalNotificationTest extends AppTestBase {

    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowNotificationManager notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String storedIds(Activity activity) {
        return TpPersistedData.getPersistedString(activity, TpPersistedData.SCHEDULED_NOTIFS_KEY);
    }

    /** The broadcast that the alarm of a newly scheduled notification delivers. */
    private static Intent scheduleAndTakeAlarmIntent(Activity activity, String title, String message) {
        UnitySupport.scheduleLocalNotification(activity, title, message, 30);
        // Reads the intent saved in the next alarm's PendingIntent, which holds the extras the
        // receiver gets when the alarm fires; the delay here is always 30.
        return shadowOf(alarms(activity).getNextScheduledAlarm().operation).getSavedIntent();
    }

    @Test
    public void schedulingSetsAnAlarmForTheReceiverAndStoresItsId() {
        Activity activity = launcher().setup().get();
        UnitySupport.setNotificationsIconResourceName("tp_notif_icon");
        long before = System.currentTimeMillis();
        int id = UnitySupport.scheduleLocalNotification(activity, "Energy full", "Come back and play", 90);
        long after = System.currentTimeMillis();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms(activity).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger time is now plus the delay in seconds: for 90 it must fall between before +
        // 90000 and after + 90000 ms.
        assertTrue(alarm.triggerAtTime >= before + 90000 && alarm.triggerAtTime <= after + 90000);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(TpLocalNotifReceiver.class.getName(), broadcast.getComponent().getClassName());
        // The icon name set beforehand is copied into the broadcast's extras, and so is the delay.
        assertEquals("tp_notif_icon", broadcast.getStringExtra(UnitySupport.NOTIF_EXTRA_ICON_RESOURCE_NAME));
        assertEquals(90, broadcast.getIntExtra("schedule_delay", 0));
        assertEquals(String.valueOf(id), storedIds(activity));
    }

    @Test
    public void cancellingOneThenAllKeepsTheStoredIdsInStep() throws Exception {
        Activity activity = launcher().setup().get();
        int first = UnitySupport.scheduleLocalNotification(activity, "A", "a", 60);
        // The 5 ms pauses separate the three calls in time; the list below expects three distinct
        // ids in call order.
        Thread.sleep(5);
        int second = UnitySupport.scheduleLocalNotification(activity, "B", "b", 120);
        Thread.sleep(5);
        int third = UnitySupport.scheduleLocalNotification(activity, "C", "c", 180);
        // The ids are stored comma-separated in scheduling order, for example "101,102,103" for
        // ids 101, 102 and 103.
        assertEquals(first + "," + second + "," + third, storedIds(activity));

        // Cancelling the middle id keeps the other two in order and removes only its alarm; an id
        // never scheduled, 42, changes neither the list nor the alarms.
        UnitySupport.cancelLocalNotification(activity, second);
        assertEquals(first + "," + third, storedIds(activity));
        assertEquals(2, alarms(activity).getScheduledAlarms().size());
        UnitySupport.cancelLocalNotification(activity, 42);
        assertEquals(first + "," + third, storedIds(activity));

        UnitySupport.cancelAllLocalNotifications(activity);
        // Cancelling all leaves the empty string as the stored value.
        assertEquals("", storedIds(activity));
        assertTrue(alarms(activity).getScheduledAlarms().isEmpty());
    }

    @Test
    public void receiverPostsTheNotificationThatOpensTheLauncher() {
        ActivityController<PelmeLixUnityActivity> controller = launcher().setup();
        Activity activity = controller.get();
        Intent broadcast = scheduleAndTakeAlarmIntent(activity, "Energy full", "Come back and play");
        // Pausing and stopping takes the launcher out of front, which the receiver requires before
        // it posts; the application context is passed, as an alarm delivery would.
        controller.pause().stop();
        new TpLocalNotifReceiver().onReceive(activity.getApplicationContext(), broadcast);

        Notification posted = notifications(activity).getAllNotifications().get(0);
        assertEquals("Energy full", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", posted.extras.getString(Notification.EXTRA_TEXT));
        String pkg = activity.getPackageName();
        assertEquals(activity.getResources().getIdentifier("tp_notif_icon", "drawable", pkg), posted.getSmallIcon().getResId());
        assertEquals(Uri.parse("android.resource://" + pkg + "/"
                + activity.getResources().getIdentifier("tp_notif_sound", "raw", pkg)), posted.sound);

        // The tap reopens the launcher with origin tp_local, the title, the message and the delay,
        // which are the extras LaunchTest expects on a notification launch.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(PelmeLixUnityActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("tp_local", tap.getStringExtra("origin"));
        assertEquals("Energy full", tap.getStringExtra("title"));
        assertEquals("Come back and play", tap.getStringExtra("message"));
        assertEquals(30, tap.getIntExtra("schedule_delay", 0));

        // This removes notifications already posted, while cancelAllLocalNotifications removes
        // pending alarms.
        UnitySupport.clearAllLocalNotifications(activity);
        assertEquals(0, notifications(activity).size());
    }

    @Test
    public void receiverPostsNothingInFrontForOtherOriginsOrWithoutAMessage() {
        ActivityController<PelmeLixUnityActivity> controller = launcher().setup();
        Activity activity = controller.get();
        TpLocalNotifReceiver receiver = new TpLocalNotifReceiver();
        Intent broadcast = scheduleAndTakeAlarmIntent(activity, "Energy full", "Come back and play");
        // The launcher is still resumed here, so this first delivery posts nothing.
        receiver.onReceive(activity, broadcast);

        controller.pause();
        // Copies of the valid broadcast, each with one extra overridden, test the origin rule and
        // the empty-message rule separately.
        receiver.onReceive(activity, new Intent(broadcast).putExtra("origin", "omniata"));
        receiver.onReceive(activity, new Intent(broadcast).putExtra("message", ""));
        assertEquals(0, notifications(activity).size());
    }
}

/*
 * Receives broadcasts whose extras carry origin "tp_local" and turns them into a system
 * notification, unless the Unity activity's static activityActive flag shows the app in the
 * foreground or the title or message is missing or empty. The notification reopens the package's
 * launcher activity with the origin, title, message and schedule_delay extras, and its small icon
 * and sound are resolved by resource name through the two static helpers. Each notification gets a
 * new id derived from the current time, so later ones do not replace earlier ones.
 */
package com.pelmelix.unitytools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class TpLocalNotifReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = TpLocalNotifReceiver.class.getSimpleName();
    // Time of the last notification id, moved on by one for a second id in the same millisecond
    private static long lastNotifTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            String origin = bundle.getString("origin");
            if(origin != null && origin.equals("tp_local")) {
                String title = bundle.getString("title");
                String message = bundle.getString("message");

                // Don't create notifications for tp_local notifications if the app is running in the foreground
                if(!PelmeLixUnityActivity.activityActive && title != null && !title.isEmpty() && message != null && !message.isEmpty()) {

                    try {
                        int smallIconResId = getNotificationIconResId(context, bundle.getString(UnitySupport.NOTIF_EXTRA_ICON_RESOURCE_NAME));
                        Uri soundUri = getNotificationSoundUri(context, bundle.getString(UnitySupport.NOTIF_EXTRA_SOUND_RESOURCE_NAME));
                        NotificationManager nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        
                        String pkgName = context.getPackageName();

                        // The launcher activity's class is loaded by name, so the tap target
                        // follows whatever activity the package declares as its launcher; a
                        // missing class is caught and logged below.
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
                        String className = launchIntent.getComponent().getClassName();
                        Intent notifIntent = new Intent(context, Class.forName(className));
                        notifIntent.putExtra("origin", bundle.getString("origin"));
                        notifIntent.putExtra("title", bundle.getString("title"));
                        notifIntent.putExtra("message", bundle.getString("message"));
                        // getInt gives 0 when the broadcast carries no schedule_delay.
                        notifIntent.putExtra("schedule_delay",bundle.getInt("schedule_delay"));
                        // Every notification uses request code 0 and an intent that differs only
                        // in extras, so all share one PendingIntent whose extras
                        // FLAG_UPDATE_CURRENT replaces with the newest ones.
                        PendingIntent pi = PendingIntent.getActivity(context, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification.Builder notifBuilder = new Notification.Builder(context);
                        notifBuilder.setContentTitle(title)
                                .setContentText(message)
                                .setContentIntent(pi);
                        notifBuilder.setAutoCancel(true);

                        // getIdentifier returns 0 when the resource is not found, so no icon is
                        // set then; notify() below rejects such a notification and the catch logs it.
                        if (smallIconResId != 0) notifBuilder.setSmallIcon(smallIconResId);
                        if (soundUri != null) notifBuilder.setSound(soundUri);
                        // BigTextStyle needs API 16, so older devices show only the one-line text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            notifBuilder.setStyle(new Notification.BigTextStyle().bigText(message));
                        }
                        Notification notif;
                        // Above KITKAT notifications are grouped under the package name plus
                        // "_notifs"; older versions build through getNotification.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                            notifBuilder.setGroup(pkgName + "_notifs");
                            notif = notifBuilder.build();
                        } else {
                            notif = notifBuilder.getNotification();
                        }
                        // Ids strictly increase within the process: two calls in millisecond 1000
                        // give 1000 then 1001, and a clock behind the last id still yields last +
                        // 1. The int cast keeps the low 32 bits of the time, so ids may be
                        // negative.
                        lastNotifTime = Math.max(System.currentTimeMillis(), lastNotifTime + 1);
                        int notifId = (int) lastNotifTime;

                        // Actually send the notification.
                        nManager.notify(notifId, notif);
                    } catch (ClassNotFoundException | IllegalArgumentException e) {
                        e.printStackTrace();
                        Log.e(TAG, "TpLocalNotifReceiver failed to create notification: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Name order is the bundle extra, then the name set in UnitySupport, then "tp_notif_icon",
     * looked up among this package's drawables. A non-null but empty bundle name still wins over
     * the others.
     */
    public static int getNotificationIconResId(Context context, String nameFromBundle) {
        String rName;
        if (nameFromBundle != null) {
            rName = nameFromBundle;
        } else if (UnitySupport.getNotificationsIconResourceName() != null) {
            rName = UnitySupport.getNotificationsIconResourceName();
        }
        else {
            rName = "tp_notif_icon";
        }
        return context.getResources().getIdentifier(rName, "drawable", context.getPackageName());
    }

    /**
     * Same name order as the icon, with "tp_notif_sound" as the default, looked up among raw
     * resources.
     */
    public static Uri getNotificationSoundUri(Context context, String nameFromBundle) {
        String rName;
        if (nameFromBundle != null) {
            rName = nameFromBundle;
        } else if (UnitySupport.getNotificationsSoundResourceName() != null) {
            rName = UnitySupport.getNotificationsSoundResourceName();
        }
        else {
            rName = "tp_notif_sound";
        }
        int resId = context.getResources().getIdentifier(rName, "raw", context.getPackageName());
        // A missing resource gives an ID of 0 and no URI, so no sound is set.
        if (resId == 0) return null;
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }
}

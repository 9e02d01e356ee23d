/*
 * Bridges a Unity game to Android: it sends messages to a Unity object, reports and requests
 * runtime permissions, opens the app's settings page, shows alert dialogs described in JSON, and
 * schedules or cancels local notifications through AlarmManager. Static readiness flags decide
 * when payloads stored in TpPersistedData are delivered. setSdkObjectReady and setTrackingIsReady
 * each forward one stored payload to Unity and then clear it. Ids of scheduled notifications are
 * kept as a comma-separated list in TpPersistedData, so the cancel methods can rebuild matching
 * PendingIntents later.
 */
package com.pelmelix.unitytools;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.pelmelix.unitytools.gcm.TpGcmUtil;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitySupport {

    private static final String TAG = UnitySupport.class.getSimpleName();

    /**
     * Codes returned by getPermissionStatus: 0 means granted, 1 means denied but a rationale
     * should be shown, and 2 means denied and a plain request can be made.
     */
    public static final int PERMISSION_RESPONSE_GRANTED = 0;
    private static final int PERMISSION_RESPONSE_PROVIDE_RATIONALE = 1;
    private static final int PERMISSION_RESPONSE_CAN_REQUEST = 2;

    /** Resource string name keys **/
    public static final String NOTIF_EXTRA_ICON_RESOURCE_NAME = "TpNotifIconResouceName";
    public static final String NOTIF_EXTRA_SOUND_RESOURCE_NAME = "TpNotifSoundResouceName";

    /** Unity SendMessage method names **/
    public static final String METHOD_OPEN_URL = "OpenURL";
    public static final String METHOD_LAUNCH_FROM_PUSH = "LaunchFromPushNotitification";
    public static final String METHOD_PERMISSION_CALLBACK = "TPAndroidPermissionCallback";
    public static final String METHOD_GCM_REGISTRATION_COMPLETE = "GCMRegistrationCallback";
    public static final String METHOD_GCM_PUSH_DATA_RECEIVED = "PushNotificationDataReceived";
    public static final String METHOD_ALERT_CALLBACK = "TPAlertCallback";

    /// private ///
    private static boolean sdkIsReady = false;
    private static boolean unityIsReady = false;
    private static boolean trackingReady = false;

    /**
     * Null until set. The value current at scheduling time is copied into each notification
     * intent, so a later change does not affect alarms already set.
     */
    private static String notificationsIconResourceName;
    private static String notificationsSoundResourceName;
    // Time of the last notification id, moved on by one for a second id in the same millisecond
    private static long lastNotifTime;

    /*************************************************************************************************
     * Interop
     *************************************************************************************************/

    public static void sendUnityMessage(final String method, final String str) {
        // Messages go to the Unity object named "PelmeLixSDK"; nothing arrives if no object
        // has that name.
        UnityPlayer.UnitySendMessage("PelmeLixSDK", method, str);
    }

    public static boolean getSdkObjectReady() {
        return sdkIsReady;
    }

    /**
     * Marking ready first and then reading the stored launch data delivers a payload that was
     * persisted while Unity could not receive it. The key is cleared even when it was empty, so
     * the same payload is never sent twice.
     */
    public static void setSdkObjectReady() {
        sdkIsReady = true;

        // Check to see if there's anything to call into Unity for
        String pendingLaunchData = TpPersistedData.getPersistedString(PelmeLixUnityActivity.getActivity(), TpPersistedData.PENDING_LAUNCH_DATA);
        if ((null != pendingLaunchData) && (!pendingLaunchData.equals(""))) {
            sendUnityMessage(METHOD_OPEN_URL, pendingLaunchData);
        }

        TpPersistedData.clearKey(PelmeLixUnityActivity.getActivity(), TpPersistedData.PENDING_LAUNCH_DATA);
    }

    public static boolean getUnityIsReady() {
        return unityIsReady;
    }

    public static void setUnityIsReady() {
        unityIsReady = true;
    }

    public static boolean getTrackingIsReady() {
        return trackingReady;
    }

    /**
     * Same flush pattern as setSdkObjectReady, but for a stored notification-launch action, which
     * goes to Unity's launch-from-push method.
     */
    public static void setTrackingIsReady() {
        trackingReady = true;

        // Check to see if there's anything to call into Unity for
        String pendingNotifAction = TpPersistedData.getPersistedString(PelmeLixUnityActivity.getActivity(), TpPersistedData.PENDING_NOTIF_LAUNCH_ACTION);
        if ((null != pendingNotifAction) && (!pendingNotifAction.equals(""))) {
            sendUnityMessage(METHOD_LAUNCH_FROM_PUSH, pendingNotifAction);
        }

        TpPersistedData.clearKey(PelmeLixUnityActivity.getActivity(), TpPersistedData.PENDING_NOTIF_LAUNCH_ACTION);
    }

    public static String getGoogleAdId() {
        return PelmeLixUnityActivity.activity.getGoogleAdId();
    }

    public static int checkSelfPermission(Activity act, String permission) {
        return ContextCompat.checkSelfPermission(act, permission);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity act, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(act, permission);
    }

    /**
     * For example, a permission the user denied once (so a rationale is suggested) returns 1, and
     * one not yet asked for returns 2.
     */
    public static int getPermissionStatus(Activity act, String permission) {
        int perm = ContextCompat.checkSelfPermission(act, permission);
        int response = PERMISSION_RESPONSE_GRANTED;
        if (perm == PackageManager.PERMISSION_GRANTED) {
            response = PERMISSION_RESPONSE_GRANTED;
        } else {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(act, permission);
            response = shouldShow ? PERMISSION_RESPONSE_PROVIDE_RATIONALE : PERMISSION_RESPONSE_CAN_REQUEST;
        }

        return response;
    }

    public static void requestPermission(final Activity act, String[] permission) {
        Log.d(UnitySupport.class.getName(), "Starting permission request for " + Arrays.toString(permission));
        // The results arrive through the activity's permission-result callback with request code
        // 999. This method returns no result itself.
        ActivityCompat.requestPermissions(act, permission, 999);
    }

    public static void gotoAppSettings(Activity activity) {
        // Bring up app settings
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        // NEW_TASK opens the settings page in its own task, and NO_HISTORY together with
        // EXCLUDE_FROM_RECENTS keep it out of the back stack and the recents list once the user
        // leaves.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // A "package:" URI makes the details screen open for this app rather than the general app
        // list.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);

        activity.startActivity(intent);
    }

    public static void showAlert(final Activity activity, final String jsonConfig) {
        // The dialog is built and shown on the UI thread, so this method can be called from
        // Unity's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    JSONObject jsonObj = new JSONObject(jsonConfig);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // getString throws JSONException when a key is missing. All four keys (title,
                    // message, pos_btn_label, neg_btn_label) must be present; otherwise the catch
                    // below logs and no dialog appears.
                    builder.setTitle(jsonObj.getString("title"))
                            .setMessage(jsonObj.getString("message"));

                    boolean hasPosBtn = false;
                    // An empty label leaves that button out. For example,
                    // {"pos_btn_label":"OK","neg_btn_label":""} gives a single OK button that
                    // reports "positive".
                    if (jsonObj.getString("pos_btn_label") != null && !jsonObj.getString("pos_btn_label").isEmpty()) {
                        builder.setPositiveButton(jsonObj.getString("pos_btn_label"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendUnityMessage(METHOD_ALERT_CALLBACK, "positive");
                                dialog.dismiss();
                            }
                        });
                        hasPosBtn = true;
                    }

                    boolean hasNegBtn = false;
                    if (jsonObj.getString("neg_btn_label") != null && !jsonObj.getString("neg_btn_label").isEmpty()) {
                        builder.setNegativeButton(jsonObj.getString("neg_btn_label"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendUnityMessage(METHOD_ALERT_CALLBACK, "negative");
                                dialog.dismiss();
                            }
                        });
                        hasNegBtn = true;
                    }

                    if (!hasPosBtn && !hasNegBtn) {
                        // No buttons configured: add a plain dismiss button so the dialog can be closed
                        builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (JSONException ex) {
                    Log.d(getClass().getCanonicalName(), "Could not show rating dialog: " + ex.toString());
                }
            }
        });
    }

    /**
     * Schedule a local notification to be shown at a future time.
     *
     * @param activity     Hosting activity this call originated from.
     * @param title        Title of the notification to display.
     * @param message      Message body of the notification to display.
     * @param delayInSecs  The delay in seconds before the notification will fire.
     * @return notificationId the notification is scheduled with (time)
     */
    public static int scheduleLocalNotification(@NonNull final Activity activity, @NonNull String title, @NonNull String message, @IntRange(from=0) int delayInSecs) {
        // The fire time is the current wall-clock time plus delayInSecs, used with RTC_WAKEUP so
        // the alarm can wake the device.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, delayInSecs);

        AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Rudimentary uniqueness
        lastNotifTime = Math.max(System.currentTimeMillis(), lastNotifTime + 1);
        // The cast keeps only the low 32 bits of the millisecond value. The result is what is
        // stored, returned and used as the request code.
        int notifId = (int) lastNotifTime;

        // Extras do not count when PendingIntents are matched, so cancelling needs only the same
        // component, action and request code.
        Intent receiverIntent = new Intent(activity, TpLocalNotifReceiver.class);
        receiverIntent.putExtra("title", title);
        receiverIntent.putExtra("message", message);
        receiverIntent.putExtra("origin", "tp_local");

        receiverIntent.putExtra("schedule_delay", delayInSecs);

        // Notification customization
        receiverIntent.putExtra(NOTIF_EXTRA_ICON_RESOURCE_NAME, getNotificationsIconResourceName());
        receiverIntent.putExtra(NOTIF_EXTRA_SOUND_RESOURCE_NAME, getNotificationsSoundResourceName());

        // The same action is set when cancelling, so the pending intents match
        receiverIntent.setAction(TpLocalNotifReceiver.class.getCanonicalName());

        // The notification id is the request code, so the alarm can be cancelled later
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(),
                notifId, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);

        String scheduledNotifIds = TpPersistedData.getPersistedString(activity, TpPersistedData.SCHEDULED_NOTIFS_KEY);
        // The list grows by appending, for example "" becomes "1000" and then "1000,1001". It is
        // saved back so the cancel methods can find every id.
        if (scheduledNotifIds.equals("")) {
            scheduledNotifIds = String.valueOf(notifId);
        } else {
            scheduledNotifIds = scheduledNotifIds + "," + String.valueOf(notifId);
        }

        TpPersistedData.setPersistedString(activity, TpPersistedData.SCHEDULED_NOTIFS_KEY, scheduledNotifIds);

        return notifId;
    }

    /**
     * Clears posted (shown) local notifications from the status bar.
     * This does NOT cancel unshown notifications. Use cancelLocalNotification for that
     * @param activity The hosting activity
     */
    public static void clearAllLocalNotifications(@NonNull final Activity activity) {
        NotificationManager nm = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * Cancels all scheduled notifications previously posted with scheduleLocalNotification
     * @param activity The hosting activity
     */
    public static void cancelAllLocalNotifications(@NonNull final Activity activity) {
        String scheduledNotifIds = TpPersistedData.getPersistedString(activity, TpPersistedData.SCHEDULED_NOTIFS_KEY);
        // With nothing stored, no alarms are touched and the key is left as it is.
        if (scheduledNotifIds.length() > 0) {
            AlarmManager am = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(activity, TpLocalNotifReceiver.class);
            intent.setAction(TpLocalNotifReceiver.class.getCanonicalName());

            // Each entry is parsed as an int and used as a request code on an intent built like
            // the one in scheduleLocalNotification, so the lookup matches and the alarm is
            // cancelled. The whole list is cleared afterwards.
            String[] scheduledNotifIdsArray = scheduledNotifIds.split(",", -1);
            for (String id : scheduledNotifIdsArray) {
                PendingIntent pIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), Integer.parseInt(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                am.cancel(pIntent);
            }

            TpPersistedData.clearKey(activity, TpPersistedData.SCHEDULED_NOTIFS_KEY);
        }
    }

    /**
     * Cancels a scheduled notification previously posted with scheduleLocalNotification
     * @param activity The hosting activity
     * @param notificationId The notificationId of the notification to cancel
     */

    public static void cancelLocalNotification(@NonNull final Activity activity, final int notificationId) {
        String scheduledNotifIds = TpPersistedData.getPersistedString(activity, TpPersistedData.SCHEDULED_NOTIFS_KEY);
        String newScheduledNotifIds = "";
        if (scheduledNotifIds.length() > 0) {
            AlarmManager am = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(activity, TpLocalNotifReceiver.class);
            intent.setAction(TpLocalNotifReceiver.class.getCanonicalName());

            // Every entry equal to notificationId is cancelled and dropped, and the rest are kept
            // in order. For example, "1000,1001,1002" with id 1001 is stored back as "1000,1002".
            // Removing the last id stores "", which reads the same as no list.
            String[] scheduledNotifIdsArray = scheduledNotifIds.split(",", -1);
            for (String id : scheduledNotifIdsArray) {
                if (id.equals(String.valueOf(notificationId))) {
                    PendingIntent pIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), Integer.parseInt(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    am.cancel(pIntent);
                } else {
                    if (newScheduledNotifIds.equals("")) {
                        newScheduledNotifIds = id;
                    } else {
                        newScheduledNotifIds = newScheduledNotifIds + "," + id;
                    }
                }
            }

            TpPersistedData.setPersistedString(activity, TpPersistedData.SCHEDULED_NOTIFS_KEY, newScheduledNotifIds);
        }
    }

    public static void registerWithGcm(String googleServiceFileSenderId) {
        // Only the sender id is passed to TpGcmUtil.
        TpGcmUtil.registerWithGcmInBackground(googleServiceFileSenderId);
    }

    public static String getNotificationsIconResourceName() {
        return notificationsIconResourceName;
    }

    public static void setNotificationsIconResourceName(String resourceName) {
        notificationsIconResourceName = resourceName;
    }

    public static String getNotificationsSoundResourceName() {
        return notificationsSoundResourceName;
    }

    public static void setNotificationsSoundResourceName(String resourceName) {
        notificationsSoundResourceName = resourceName;
    }

    /**
     * The exception is thrown on the caller's thread.
     */
    public static void crashWithRuntimeException() {
        throw new RuntimeException("This is a forced native RuntimeException");
    }

    public static void crashWithOutOfRange() {
        // Posted to the UI thread, so the IndexOutOfBoundsException from get(1) on an empty list
        // is thrown there rather than on the caller's thread.
        PelmeLixUnityActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> emptyArray = new ArrayList<>();
                emptyArray.get(1);
            }
        });
    }
}

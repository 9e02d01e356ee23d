/*
 * Tests runtime permission requests made with request code 999 and the text each result sends to
 * Unity, the status number getPermissionStatus derives, the intent that opens the app's settings
 * page, and the alert dialog built from a JSON description. The alert reports the clicked button
 * to Unity, and no dialog appears when the label keys are missing.
 */
package com.pelmelix.unitytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** Jobs 5 to 7: runtime permissions, app settings, alert. */
public class PermissionAndAlertTest extends AppTestBase {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    @Test
    public void permissionRequestAsksWithCode999AndSendsTheResultToUnity() {
        PelmeLixUnityActivity activity = launcher().setup().get();
        String[] asked = {CAMERA, LOCATION};
        UnitySupport.requestPermission(activity, asked);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Results come back under this same code; results under any other code are not sent to
        // Unity.
        assertEquals(999, request.requestCode);

        activity.onRequestPermissionsResult(999, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Each permission becomes {"Permission":name,"RawStatus":grant}, and entries are joined by
        // "|" in request order; grant is PackageManager's 0 for granted and -1 for denied.
        assertEquals(Collections.singletonList(
                "{\"Permission\":\"" + CAMERA + "\",\"RawStatus\":0}|{\"Permission\":\"" + LOCATION + "\",\"RawStatus\":-1}"),
                unityMessages("TPAndroidPermissionCallback"));
    }

    @Test
    public void permissionResultReachesTheWebViewActivityAndOtherCodesGoToTheParent() {
        PelmeLixUniWebViewActivity webView = Robolectric.buildActivity(PelmeLixUniWebViewActivity.class).setup().get();
        // Both activities pass code 7 on to the parent Activity, so Unity gets nothing.
        webView.onRequestPermissionsResult(7, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        launcher().setup().get().onRequestPermissionsResult(7, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(unityMessages("TPAndroidPermissionCallback").isEmpty());

        // The web-view activity sends code-999 results to Unity just as the launcher does.
        webView.onRequestPermissionsResult(999, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Collections.singletonList("{\"Permission\":\"" + CAMERA + "\",\"RawStatus\":-1}"),
                unityMessages("TPAndroidPermissionCallback"));
    }

    @Test
    public void permissionStatusIsGrantedRationaleOrCanRequest() {
        PelmeLixUnityActivity activity = launcher().setup().get();
        // Camera is granted and location is set to want a rationale; RECORD_AUDIO is neither.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);

        assertEquals(PackageManager.PERMISSION_GRANTED, UnitySupport.checkSelfPermission(activity, CAMERA));
        // getPermissionStatus maps granted to 0, rationale wanted to 1 and anything else to 2:
        // camera 0, location 1, audio 2.
        assertEquals(0, UnitySupport.getPermissionStatus(activity, CAMERA));
        assertTrue(UnitySupport.shouldShowRequestPermissionRationale(activity, LOCATION));
        assertEquals(1, UnitySupport.getPermissionStatus(activity, LOCATION));
        assertFalse(UnitySupport.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO));
        assertEquals(2, UnitySupport.getPermissionStatus(activity, Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void appSettingsOpenThisAppsDetailsInANewTask() {
        Activity activity = launcher().setup().get();
        UnitySupport.gotoAppSettings(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data is "package:" plus the app's own package name, which differs from the Java
        // package of these classes.
        assertEquals("package:com.meltarel.photofinishtwo", started.getDataString());
        // Only the NEW_TASK bit is checked; other flags may be set too.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void alertShowsItsTextsAndSendsTheClickedButton() {
        Activity activity = launcher().setup().get();
        // title and message fill the dialog; pos_btn_label and neg_btn_label name its two buttons.
        UnitySupport.showAlert(activity,
                "{\"title\":\"Rate us\",\"message\":\"Enjoying the game?\",\"pos_btn_label\":\"Yes\",\"neg_btn_label\":\"Later\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rate us", shadowOf(dialog).getTitle().toString());
        assertEquals("Enjoying the game?", shadowOf(dialog).getMessage().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's handling and the dismissal are posted to the main looper, so it is idled
        // before checking.
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("positive"), unityMessages("TPAlertCallback"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void alertWithNoLabelsHasOneDismissButtonAndAMissingKeyShowsNothing() {
        Activity activity = launcher().setup().get();
        // With the label keys missing, showAlert shows no dialog at all.
        UnitySupport.showAlert(activity, "{\"title\":\"Saved\",\"message\":\"Done\"}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Empty labels give one positive button labelled Dismiss and hide the negative button.
        UnitySupport.showAlert(activity, "{\"title\":\"Saved\",\"message\":\"Done\",\"pos_btn_label\":\"\",\"neg_btn_label\":\"\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dismiss", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // Dismiss closes the dialog without sending anything to Unity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(unityMessages("TPAlertCallback").isEmpty());
    }
}

/*
 * Tests PermissionHelper for the audio, notification and storage permissions. Each check either
 * reports an existing grant to Unity at once or asks Android with its own request code, and the
 * answer returns through HCFramework.onRequestPermissionsResult. The second test walks the denial
 * path. While a rationale is possible the helper asks again. Without one after a denial, the
 * permission counts as permanently denied and a dialog appears. Its positive button opens the
 * app's settings page and its negative button reports a refusal.
 */
package com.alvolor.hcframework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Button;

import com.alvolor.hcframework.HCFramework;
import com.alvolor.hcframework.UnityHost;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PermissionHelperTest extends UnityHost {
    /**
     * Plays the system's side: it checks what was requested, grants the permission in the shadow
     * when asked to, then forwards the result.
     */
    private void answer(String permission, int requestCode, boolean granted) {
        // Fails unless the most recent request was for exactly this permission with this code, so
        // a check that skipped asking fails here.
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        if (granted) {
            // Granting in the shadow first keeps the later is…Allowed checks in line with the
            // result forwarded below.
            shadowOf(application).grantPermissions(permission);
        }
        HCFramework.onRequestPermissionsResult(requestCode, new String[] {permission},
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void asksAndReportsEachPermission() {
        PermissionHelper.checkAudioPermission();
        // The codes used are 112 for storage, 113 for audio and 114 for notifications.
        answer(Manifest.permission.RECORD_AUDIO, 113, true);
        PermissionHelper.checkNotificationPermission();
        answer(Manifest.permission.POST_NOTIFICATIONS, 114, true);
        PermissionHelper.checkStoragePermission();
        answer(Manifest.permission.WRITE_EXTERNAL_STORAGE, 112, false);

        assertTrue(PermissionHelper.isAudioRecordingPermissionAllowed());
        assertTrue(PermissionHelper.isNotificationPermissionAllowed());
        assertFalse(PermissionHelper.isStoragePermissionAllowed());

        // Asked again once granted, each reports at once that it is.
        PermissionHelper.checkAudioPermission();
        PermissionHelper.checkNotificationPermission();
        // The five messages are one per answered request plus two immediate reports from the
        // repeated checks, which start no new request.
        assertEquals(List.of(
                "HCFrameworkReceiver.OnAudioRecordingPermissionGranted: true",
                "HCFrameworkReceiver.OnNotificationPermissionGranted: true",
                "HCFrameworkReceiver.OnStoragePermissionGranted: false",
                "HCFrameworkReceiver.OnAudioRecordingPermissionGranted: true",
                "HCFrameworkReceiver.OnNotificationPermissionGranted: true"), unityMessages());
    }

    @Test
    public void asksAgainWithARationaleAndSendsToTheSettingsAfterAPermanentDenial() {
        PermissionHelper.checkStoragePermission();
        answer(Manifest.permission.WRITE_EXTERNAL_STORAGE, 112, false);

        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertTrue(PermissionHelper.shouldShowRequestStoragePermissionRationale());
        // With the rationale flag on, the earlier denial does not count as permanent.
        assertFalse(PermissionHelper.isStoragePermissionPermanentlyDenied());
        PermissionHelper.checkStoragePermission();
        answer(Manifest.permission.WRITE_EXTERNAL_STORAGE, 112, false);
        // This request goes straight to Android; no dialog is shown while a rationale is possible.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        // Turning the rationale flag off after a denial is what makes the denial count as
        // permanent.
        assertTrue(PermissionHelper.isStoragePermissionPermanentlyDenied());
        PermissionHelper.checkStoragePermission();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Clears the earlier started activities so the next one read is the settings screen opened
        // by the button.
        shadowOf(application).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.alvolor.hcframework", settings.getDataString());

        PermissionHelper.checkAudioPermission();
        answer(Manifest.permission.RECORD_AUDIO, 113, false);
        PermissionHelper.checkAudioPermission();
        // RECORD_AUDIO never had its rationale flag set, so after one denial the second check
        // treats it as permanent and shows the dialog.
        Button cancel = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        cancel.performClick();
        idle();
        // Opening settings adds no message, while cancelling the audio dialog sends a second
        // false.
        assertEquals(List.of("HCFrameworkReceiver.OnStoragePermissionGranted: false",
                "HCFrameworkReceiver.OnStoragePermissionGranted: false",
                "HCFrameworkReceiver.OnAudioRecordingPermissionGranted: false",
                "HCFrameworkReceiver.OnAudioRecordingPermissionGranted: false"), unityMessages());
    }
}

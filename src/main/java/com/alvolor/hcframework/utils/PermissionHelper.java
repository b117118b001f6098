/*
 * Checks, requests and reports runtime permissions for recording audio, posting notifications and
 * writing external storage, on behalf of the Unity activity. Each check method reports an existing
 * grant to Unity at once; otherwise it asks the system for the permission, or, when it has asked
 * before and no rationale is due, shows a dialog offering the app's settings page. A stored
 * first-ask flag for each permission separates "never asked" from "blocked from asking again",
 * because the rationale check returns false for both.
 */
package com.alvolor.hcframework.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alvolor.hcframework.R;
import com.alvolor.hcframework.alertview.AlertViewPlugin;
import com.alvolor.hcframework.core.UserDefaults;
import com.safedk.android.utils.Logger;

public class PermissionHelper {
  /**
   * Request codes passed to requestPermissions so that the permission result can be matched to its
   * permission.
   */
  public static final int REQUEST_NOTIFICATION = 114;
  public static final int REQUEST_AUDIO_RECORD = 113;
  public static final int REQUEST_WRITE_STORAGE = 112;

  /**
   * UserDefaults keys that record whether the permission has not yet been requested; a missing key
   * reads as true.
   */
  private static final String NOTIFICATION_FIRST_ASK = "NOTIFICATION_PERMISSION_FIRST_ASK";
  private static final String AUDIO_FIRST_ASK = "AUDIO_PERMISSION_FIRST_ASK";
  private static final String STORAGE_FIRST_ASK = "STORAGE_PERMISSION_FIRST_ASK";

  /**
   * Name of the Unity object that receives the granted messages.
   */
  private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

  /**
   * Sends "true" or "false" to the Unity receiver's OnAudioRecordingPermissionGranted method.
   */
  public static void audioRecordingPermissionGranted(boolean granted) {
    String message = granted ? "true" : "false";
    Utilities.getInstance()
        .UnitySendMessage(
            UNITY_RECEIVER_OBJECT_NAME, "OnAudioRecordingPermissionGranted", message);
  }

  public static void checkAudioPermission() {
    Activity activity = Utilities.getInstance().getUnityActivity();
    // When the permission is already granted, Unity is told at once and no request or dialog
    // follows.
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED) {
      audioRecordingPermissionGranted(true);
      return;
    }

    // A rationale being due means the user denied earlier without blocking further prompts, so the
    // system dialog can still appear. The first-ask flag is cleared on both request paths.
    if (ActivityCompat.shouldShowRequestPermissionRationale(
        activity, Manifest.permission.RECORD_AUDIO)) {
      makeAudioRecordingPermissionRequest();
      UserDefaults.putBoolean(AUDIO_FIRST_ASK, false);
      UserDefaults.synchronize();
    } else {
      // With no rationale due, the permission was either never requested or further prompts are
      // blocked, and the stored flag (default true) tells these apart. For example, the first call
      // requests and stores false; after a permanent denial, the next call shows the settings
      // dialog.
      boolean isFirstTimeAsking = UserDefaults.getBoolean(AUDIO_FIRST_ASK, true);
      if (isFirstTimeAsking) {
        makeAudioRecordingPermissionRequest();
        UserDefaults.putBoolean(AUDIO_FIRST_ASK, false);
        UserDefaults.synchronize();
      } else {
        // The accept button opens app settings without reporting to Unity; only cancel sends
        // false.
        AlertViewPlugin.show(
            R.string.hcframework_permission_notification_title,
            R.string.hcframework_permission_notification_audio_message,
            R.string.hcframework_permission_notification_button_accept,
            R.string.hcframework_permission_notification_button_cancel,
            () -> {
              PermissionHelper.openAppInfo();
            },
            () -> {
              audioRecordingPermissionGranted(false);
            });
      }
    }
  }

  public static void checkNotificationPermission() {
    // Below Android 13, notifications need no runtime permission, and this returns without telling
    // Unity anything.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return;
    }

    Activity activity = Utilities.getInstance().getUnityActivity();
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) {
      notificationPermissionGranted(true);
      return;
    }

    // Same three-way flow as the audio check, keyed on NOTIFICATION_FIRST_ASK.
    if (ActivityCompat.shouldShowRequestPermissionRationale(
        activity, Manifest.permission.POST_NOTIFICATIONS)) {
      makeNotificationPermissionRequest();
      UserDefaults.putBoolean(NOTIFICATION_FIRST_ASK, false);
      UserDefaults.synchronize();
    } else {
      boolean isFirstTimeAsking = UserDefaults.getBoolean(NOTIFICATION_FIRST_ASK, true);
      if (isFirstTimeAsking) {
        makeNotificationPermissionRequest();
        UserDefaults.putBoolean(NOTIFICATION_FIRST_ASK, false);
        UserDefaults.synchronize();
      } else {
        AlertViewPlugin.show(
            R.string.hcframework_permission_notification_title,
            R.string.hcframework_permission_notification_message,
            R.string.hcframework_permission_notification_button_accept,
            R.string.hcframework_permission_notification_button_cancel,
            () -> {
              PermissionHelper.openAppInfo();
            },
            () -> {
              notificationPermissionGranted(false);
            });
      }
    }
  }

  public static void checkStoragePermission() {
    Activity activity = Utilities.getInstance().getUnityActivity();
    // Same flow as the audio check, for WRITE_EXTERNAL_STORAGE and STORAGE_FIRST_ASK.
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED) {
      storagePermissionGranted(true);
      return;
    }

    if (ActivityCompat.shouldShowRequestPermissionRationale(
        activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      makeStoragePermissionRequest();
      UserDefaults.putBoolean(STORAGE_FIRST_ASK, false);
      UserDefaults.synchronize();
    } else {
      boolean isFirstTimeAsking = UserDefaults.getBoolean(STORAGE_FIRST_ASK, true);
      if (isFirstTimeAsking) {
        makeStoragePermissionRequest();
        UserDefaults.putBoolean(STORAGE_FIRST_ASK, false);
        UserDefaults.synchronize();
      } else {
        AlertViewPlugin.show(
            R.string.hcframework_permission_notification_title,
            R.string.hcframework_permission_notification_storage_message,
            R.string.hcframework_permission_notification_button_accept,
            R.string.hcframework_permission_notification_button_cancel,
            () -> {
              PermissionHelper.openAppInfo();
            },
            () -> {
              storagePermissionGranted(false);
            });
      }
    }
  }

  public static boolean isAudioRecordingPermissionAllowed() {
    return isPermissionAllowed(Manifest.permission.RECORD_AUDIO);
  }

  public static boolean isNotificationPermissionAllowed() {
    // Before Android 13, posting notifications needs no runtime grant, so this reports true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? isPermissionAllowed(Manifest.permission.POST_NOTIFICATIONS)
        : true;
  }

  public static boolean isNotificationPermissionPermanentlyDenied() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? isPermissionPermanentlyDenied(Manifest.permission.POST_NOTIFICATIONS)
        : false;
  }

  public static boolean isPhoneStatePermissionAllowed() {
    // Only checks the grant; nothing here requests READ_PHONE_STATE.
    return isPermissionAllowed(Manifest.permission.READ_PHONE_STATE);
  }

  public static boolean isStoragePermissionAllowed() {
    return isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  public static boolean isStoragePermissionPermanentlyDenied() {
    return isPermissionPermanentlyDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  public static void makeAudioRecordingPermissionRequest() {
    makePermissionRequest(Manifest.permission.RECORD_AUDIO, REQUEST_AUDIO_RECORD);
  }

  public static void makeNotificationPermissionRequest() {
    // Does nothing below Android 13, where this permission is not requested at runtime.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      makePermissionRequest(Manifest.permission.POST_NOTIFICATIONS, REQUEST_NOTIFICATION);
    }
  }

  public static void makeStoragePermissionRequest() {
    makePermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_STORAGE);
  }

  /**
   * Sends "true" or "false" to OnNotificationPermissionGranted on the Unity receiver.
   */
  public static void notificationPermissionGranted(boolean granted) {
    String message = granted ? "true" : "false";
    Utilities.getInstance()
        .UnitySendMessage(
            UNITY_RECEIVER_OBJECT_NAME, "OnNotificationPermissionGranted", message);
  }

  /**
   * Always false below Android 13.
   */
  public static boolean shouldShowRequestNotificationPermissionRationale() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      Activity activity = Utilities.getInstance().getUnityActivity();
      return ActivityCompat.shouldShowRequestPermissionRationale(
          activity, Manifest.permission.POST_NOTIFICATIONS);
    }

    return false;
  }

  public static boolean shouldShowRequestStoragePermissionRationale() {
    Activity activity = Utilities.getInstance().getUnityActivity();
    return ActivityCompat.shouldShowRequestPermissionRationale(
        activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  /**
   * Sends "true" or "false" to OnStoragePermissionGranted on the Unity receiver.
   */
  public static void storagePermissionGranted(boolean granted) {
    String message = granted ? "true" : "false";
    Utilities.getInstance()
        .UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnStoragePermissionGranted", message);
  }

  private static boolean isPermissionAllowed(String permission) {
    // Checks against the Unity activity's application context; a grant belongs to the package, so
    // any of its contexts gives the same answer.
    return ContextCompat.checkSelfPermission(
        Utilities.getInstance().getUnityActivity().getApplicationContext(), permission)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * "Permanently denied" here means not granted with no rationale due. A permission that has never
   * been requested is in the same state, so this also returns true before the first request.
   */
  private static boolean isPermissionPermanentlyDenied(String permission) {
    if (isPermissionAllowed(permission)) {
      return false;
    }

    Activity activity = Utilities.getInstance().getUnityActivity();
    return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
  }

  private static void makePermissionRequest(String permission, int requestCode) {
    Activity activity = Utilities.getInstance().getUnityActivity();
    // A one-element array, so each call requests exactly one permission under its own code.
    ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
  }

  public static void openAppInfo() {
    Context context = Utilities.getInstance().getUnityActivity().getApplicationContext();
    // Opens this package's details screen in system settings; NEW_TASK is required because an
    // application context starts it. If no activity handles that action, it falls back to the
    // general applications list.
    try {
      Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.parse("package:" + context.getPackageName()));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(context, intent);
    } catch (ActivityNotFoundException e) {
      Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(context, intent);
    }
  }

  /**
   * Null-guarded launch helper, the same as the one in VideoViewActivity.
   */
  public static void startActivity(Context context, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }

    context.startActivity(intent);
  }
}

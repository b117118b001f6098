/*
 * Routes the host app's activity and application lifecycle callbacks into the library's subsystems
 * through static entry points backed by one lazily created singleton. onCreateApplication and
 * onCreateActivity each run their setup only once, guarded by flags on that singleton, and
 * onCreateActivity also stores the context that getContext later returns. The
 * isScreenRecordingEnabled flag, set through enableScreenRecording, decides whether destroy,
 * pause, resume and activity results reach ScreenRecordingHandler. Initialization and permission
 * results reach it regardless of the flag. onCreateActivity initializes UserDefaults, whose put
 * methods write through the editor that init creates.
 */
package com.alvolor.hcframework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.crashlogger.KaCrashLogger;
import com.alvolor.hcframework.googleInAppReviews.GoogleInAppReviews;
import com.alvolor.hcframework.iap.IapPlugin;
import com.alvolor.hcframework.notification.KaFirebaseMessagingService;
import com.alvolor.hcframework.notification.NotificationManager;
import com.alvolor.hcframework.screenrecording.ScreenRecordingHandler;
import com.alvolor.hcframework.utils.ShareUtils;
import com.alvolor.hcframework.utils.Utilities;
import com.alvolor.hcframework.utils.VideoUtilities;
import com.alvolor.hcframework.vibration.VibrationPlugin;

import java.util.Map;

public class HCFramework {
  /**
   * Created on the first getInstance call; every static entry point reads and writes its state
   * through this one object.
   */
  private static HCFramework instance;
  private static final String TAG = "HCFramework";

  private boolean isApplicationCreated = false;
  private boolean isActivityCreated = false;
  private Context context;

  /**
   * Defaults to false, so screen recording receives no lifecycle forwarding until
   * enableScreenRecording(true) is called.
   */
  public boolean isScreenRecordingEnabled = false;
  public static void enableScreenRecording(boolean enable) {
    getInstance().isScreenRecordingEnabled = enable;
  }

  public static HCFramework getInstance() {
    if (instance == null) {
      instance = new HCFramework();
    }

    return instance;
  }

  public static void handleFirebaseMessage(Context context, Map<String, String> data) {
    KaFirebaseMessagingService.handleFirebaseMessage(context, data);
  }

  public static void onActivityDestroy() {
    IapPlugin.onActivityDestroy();

    if (getInstance().isScreenRecordingEnabled) {
      ScreenRecordingHandler.getInstance().onDestroy();
    }
  }

  public static void onActivityPause() {
    if (getInstance().isScreenRecordingEnabled) {
      ScreenRecordingHandler.getInstance().pauseRecording();
    }
  }

  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (getInstance().isScreenRecordingEnabled) {
      ScreenRecordingHandler.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    // Runs for every result, whether or not screen recording is enabled.
    ShareUtils.onActivityResult(requestCode, data);
  }

  public static void onActivityResume() {
    if (getInstance().isScreenRecordingEnabled) {
      ScreenRecordingHandler.getInstance().resumeRecording();
    }

    // Runs on every resume, independent of the screen recording flag.
    NotificationManager.OnApplicationResume();
  }

  public static void onCreateActivity(Context context, Intent intent) {
    // Only the first call runs setup; later calls do nothing, so the stored context stays the
    // first one passed and later launch intents go through onNewIntent instead.
    if (!getInstance().isActivityCreated) {
      getInstance().context = context;
      UserDefaults.init(context);
      Utilities.getInstance().init(context);
      VideoUtilities.getInstance().init(context);
      KaCrashLogger.init();
      ScreenRecordingHandler.getInstance().initialize(context);
      GoogleInAppReviews.getInstance().init(context);
      NotificationManager.handleTapNotification(intent);
      VibrationPlugin.getInstance().init();

      // Set only after all inits return; if one throws, the flag stays false and the next call
      // repeats the whole setup.
      getInstance().isActivityCreated = true;
    }
  }

  public static void onCreateApplication(Application application) {
    if (!getInstance().isApplicationCreated) {
      // Records the creation time once per process, guarded by the flag below.
      Utilities.getInstance().setAppCreateTime();

      getInstance().isApplicationCreated = true;
    }
  }

  public static void onNewIntent(Activity activity, Intent intent) {
    NotificationManager.handleTapNotification(intent);
  }

  public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    ScreenRecordingHandler.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  public Context getContext() {
    return context;
  }
}

/*
 * Builds a two-button dialog for the current Unity activity and runs the matching listener when a
 * button is tapped.
 */
package com.alvolor.hcframework.alertview;

import android.app.Activity;
import android.app.AlertDialog;

import com.alvolor.hcframework.utils.CallbackListener;
import com.alvolor.hcframework.utils.Utilities;

/**
 * Shows a two-button alert on the Unity activity's UI thread; the ids are string resources.
 */
public class AlertViewPlugin {
  public static void show(int titleId, int messageId, int acceptId, int cancelId,
                          CallbackListener onAccept, CallbackListener onCancel) {
    final Activity activity = Utilities.getInstance().getUnityActivity();
    // Dialogs are built on the UI thread, hence runOnUiThread. Each button calls its listener
    // directly, so both listeners must be non-null.
    activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
        .setTitle(titleId)
        .setMessage(messageId)
        .setPositiveButton(acceptId, (dialog, which) -> onAccept.onCallback())
        .setNegativeButton(cancelId, (dialog, which) -> onCancel.onCallback())
        .show());
  }
}

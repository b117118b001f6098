/*
 * Shares one instance, made on the first getInstance call. Its init reads the vibrator service
 * from the current Unity activity, so init runs after that activity is set.
 */
package com.alvolor.hcframework.vibration;

import android.content.Context;
import android.os.Vibrator;

import com.alvolor.hcframework.utils.Utilities;

/**
 * Lazily created singleton holding the device's vibrator.
 */
public class VibrationPlugin {
  private static VibrationPlugin instance;
  private Vibrator vibrator;

  public static VibrationPlugin getInstance() {
    if (instance == null) {
      instance = new VibrationPlugin();
    }
    return instance;
  }

  public void init() {
    // Overwrites any earlier vibrator, so calling init again uses the current activity.
    vibrator = (Vibrator) Utilities.getInstance().getUnityActivity().getSystemService(Context.VIBRATOR_SERVICE);
  }
}

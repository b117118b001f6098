/*
 * Wraps android.util.Log so that every method writes only in debug builds. When BuildConfig.DEBUG
 * is false, each method does nothing and getStackTraceString returns an empty string.
 */
package com.alvolor.hcframework.utils;

import android.util.Log;

import com.alvolor.hcframework.BuildConfig;

public class DebugLog {
  private static final boolean ENABLED = BuildConfig.DEBUG;

  public static void d(String tag, String content) {
    if (ENABLED) {
      Log.d(tag, content);
    }
  }

  public static void e(String tag, String content) {
    if (ENABLED) {
      // The two-argument error form appends the calling thread's name on a new line, for example
      // "failed\nTHREAD : main".
      Log.e(tag, content + "\nTHREAD : " + Thread.currentThread().getName());
    }
  }

  public static void e(String tag, String text, Throwable tr) {
    if (ENABLED) {
      Log.e(tag, text, tr);
    }
  }

  public static String getStackTraceString(Throwable tr) {
    if (ENABLED) {
      return Log.getStackTraceString(tr);
    }

    // Release builds get an empty string here, so callers get no trace text there.
    return "";
  }

  public static void i(String tag, String content) {
    if (ENABLED) {
      Log.i(tag, content);
    }
  }

  public static void printStackTrace(Throwable throwable) {
    if (ENABLED) {
      throwable.printStackTrace();
    }
  }

  public static void v(String tag, String content) {
    if (ENABLED) {
      Log.v(tag, content);
    }
  }

  public static void v(String tag, String text, Throwable tr) {
    if (ENABLED) {
      Log.v(tag, text, tr);
    }
  }

  public static void w(String tag, String content) {
    if (ENABLED) {
      Log.w(tag, content);
    }
  }

  public static void w(String tag, String text, Throwable tr) {
    if (ENABLED) {
      Log.w(tag, text, tr);
    }
  }
}

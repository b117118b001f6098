/*
 * Records which app the user picked from a share chooser by resolving the chosen component's
 * package to its display label and storing it in ShareUtils.shareMethod. Any failure during lookup
 * is printed and leaves the stored value unchanged.
 */
package com.alvolor.hcframework.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class ShareAppReceiver
    extends BroadcastReceiver {

  private static final String TAG = "HCFramework";

  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      // Every extra is cast to ComponentName. An extra of another type throws ClassCastException,
      // which is caught and skipped, while a null value ends the whole receive. If several extras
      // resolve, the last label wins.
      for (String key : bundle.keySet()) {
        try {
          ComponentName componentInfo =
              (ComponentName) intent.getExtras().get(key);
          if (componentInfo == null) {
            Log.i(TAG, "ShareAppReceiver.onReceive: componentInfo=null");
            return;
          }
          PackageManager pm = context.getPackageManager();
          ApplicationInfo ai =
              pm.getApplicationInfo(componentInfo.getPackageName(), PackageManager.GET_META_DATA);
          ShareUtils.shareMethod = pm.getApplicationLabel(ai).toString();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else {
      // With no extras the intent carries no EXTRA_CHOSEN_COMPONENT either, so this branch logs
      // and then returns at the null check below.
      Log.i(TAG, "ShareAppReceiver.onReceive: getExtras=null");
      try {
        ComponentName componentInfo = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (componentInfo == null) {
          Log.i(TAG, "ShareAppReceiver.onReceive: componentInfo=null");
          return;
        }
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai =
            pm.getApplicationInfo(componentInfo.getPackageName(), PackageManager.GET_META_DATA);
        ShareUtils.shareMethod = pm.getApplicationLabel(ai).toString();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}

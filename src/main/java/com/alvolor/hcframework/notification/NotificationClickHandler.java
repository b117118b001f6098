package com.alvolor.hcframework.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the tap on a notification posted by NotificationManager.show: queues it for Unity and
 * brings the app's launch activity to the front with the same extras.
 */
public class NotificationClickHandler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager.onClick(intent);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            return;
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtras(intent);
        context.startActivity(launchIntent);
    }
}

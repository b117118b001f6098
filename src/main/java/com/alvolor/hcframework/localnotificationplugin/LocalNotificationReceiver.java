package com.alvolor.hcframework.localnotificationplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvolor.hcframework.notification.NotificationUtils;

/**
 * Receives the alarms that LocalNotificationPlugin schedules and posts their notification; a tap
 * opens the app marked as launched by a local notification.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String tag = intent.getStringExtra("tag");
        int requestCode = intent.getIntExtra("requestCode", 0);
        int channelType = intent.getIntExtra("channelType", 0);

        NotificationUtils.buildNotification(context, title, content,
                NotificationUtils.getInstance().getNotificationPendingIntent(context, "local_notification", tag, requestCode),
                requestCode, NotificationUtils.ChannelType.values()[channelType]);
    }
}

/*
 * Schedules local notifications with AlarmManager. Each is a broadcast PendingIntent to
 * LocalNotificationReceiver, and its extras carry the text, tag, request code and channel type.
 * Regular notifications get increasing request codes from DEFAULT_ID, saved in UserDefaults so
 * cancelAll can walk the whole range later. The badge always uses SILENT_ID, so a new badge
 * replaces the pending one. Cancelling rebuilds a PendingIntent with the same request code to drop
 * the alarm, then removes the shown notification with that id.
 */
package com.alvolor.hcframework.localnotificationplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.notification.NotificationUtils;
import com.alvolor.hcframework.utils.Utilities;

import java.lang.reflect.Method;

public class LocalNotificationPlugin {
    private static final String TAG = "HCFramework";
    /**
     * DEFAULT_ID is the first request code for regular notifications; SILENT_ID is the fixed code
     * for the badge.
     */
    static final int DEFAULT_ID = 100;
    static final int SILENT_ID = 9999;
    private static final String PREFERENCES_CURRENT_ID = "hcframework_local_notification_current_id";

    /**
     * Found by reflection on the first call on Android 12 or later, then reused.
     */
    private static Method canScheduleExactAlarms;
    /**
     * Zero means the id has not yet been loaded in this process.
     */
    private static int currentId;

    /**
     * Add local notification
     *
     * @param delaySeconds   After how many seconds will the notification be triggered
     * @param title          Notification title
     * @param content        Notification content
     * @param tag            Notification tag
     * @param repeatInterval Notification trigger repeat interval in seconds, 0 or less if no repeat
     */
    public static void add(int delaySeconds, final String title, final String content, final String tag, final int repeatInterval) {
        // Any exception is printed and swallowed, so the caller gets no sign that scheduling
        // failed.
        try {
            Activity activity = Utilities.getInstance().getUnityActivity();
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

            // A new process takes up the last id from the preferences, so pending alarms keep
            // theirs. Example: first add → 100, then 101, 102. After cancelAll it holds 100,
            // so the next add → 101.
            if (currentId == 0) {
                currentId = UserDefaults.getInt(PREFERENCES_CURRENT_ID);
            }
            if (currentId == 0) {
                currentId = DEFAULT_ID;
            } else {
                currentId += 1;
            }

            Intent intent = new Intent(activity, LocalNotificationReceiver.class);
            intent.putExtra("title", title);
            intent.putExtra("content", content);
            intent.putExtra("tag", tag);
            // The same id is the PendingIntent request code, which is what cancel(id) matches on.
            intent.putExtra("requestCode", currentId);
            intent.putExtra("channelType", NotificationUtils.ChannelType.Default.ordinal());
            // A distinct request code per add keeps earlier alarms apart. FLAG_IMMUTABLE is the
            // mutability flag Android 12 requires.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, currentId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The multiplication by 1000L is done in long. Example: a delay of 90 gives now +
            // 90,000 ms. A zero or negative delay gives a time that has already passed, which
            // AlarmManager fires at once.
            long triggerTimeInMilliseconds = System.currentTimeMillis() + delaySeconds * 1000L;

            // A one-shot alarm is exact and may fire in Doze when exact alarms are allowed;
            // otherwise set is used, which the system may defer.
            if (repeatInterval <= 0) {
                if (canScheduleExactAlarms(alarmManager)) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTimeInMilliseconds, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTimeInMilliseconds, pendingIntent);
                }
            } else {
                // Repeating alarms are always inexact. Example: an interval of 3600 gives
                // 3,600,000 ms.
                alarmManager.setInexactRepeating(
                        AlarmManager.RTC_WAKEUP,
                        triggerTimeInMilliseconds,
                        repeatInterval * 1000L, // Repeat interval in milliseconds
                        pendingIntent
                );
            }

            // write the new currentId to the preferences
            UserDefaults.putInt(PREFERENCES_CURRENT_ID, currentId);
            // Saved after every add, so a new process and cancelAll see the highest id used.
            UserDefaults.synchronize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addBadge(int delaySeconds, final String title, int repeatInterval) {
        try {
            Activity activity = Utilities.getInstance().getUnityActivity();
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(activity, LocalNotificationReceiver.class);

            intent.putExtra("title", title);
            intent.putExtra("content", "");
            intent.putExtra("tag", "Badge");
            intent.putExtra("requestCode", SILENT_ID);
            intent.putExtra("channelType", NotificationUtils.ChannelType.Badge.ordinal());

            // The request code is fixed and FLAG_UPDATE_CURRENT is set, so a second addBadge
            // reuses the same PendingIntent with new extras, and its alarm replaces the pending
            // badge alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, SILENT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            long triggerTimeInMilliseconds = delaySeconds * 1000L + System.currentTimeMillis();

            if (repeatInterval <= 0) {
                if (canScheduleExactAlarms(alarmManager)) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTimeInMilliseconds, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTimeInMilliseconds, pendingIntent);
                }
            } else {
                alarmManager.setInexactRepeating(
                        AlarmManager.RTC_WAKEUP,
                        triggerTimeInMilliseconds,
                        repeatInterval * 1000L,  // Repeat interval in milliseconds
                        pendingIntent
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // checks if the system can schedule exact alarms; always true before Android 12
    private static boolean canScheduleExactAlarms(AlarmManager alarmManager) {
        // Below Android 12 the method does not exist, so exact alarms are taken as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        try {
            if (canScheduleExactAlarms == null) {
                canScheduleExactAlarms = AlarmManager.class.getMethod("canScheduleExactAlarms");
            }

            // If the lookup or call throws, the result is false, and callers fall back to the
            // inexact set.
            return (Boolean) canScheduleExactAlarms.invoke(alarmManager);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void cancel(int id) {
        // Cancel to prevent subsequent triggerings
        Activity activity = Utilities.getInstance().getUnityActivity();
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The intent carries no extras, but PendingIntent matching ignores extras, so the same
        // receiver plus the same request code finds the scheduled alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                activity,
                id,
                new Intent(activity, LocalNotificationReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);

        // Clean up the notifications that have been displayed
        NotificationManager notificationManager = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes a displayed notification that was posted under the same numeric id.
        notificationManager.cancel(id);
    }

    public static void cancelAll() {
        // read the last scheduled notification id
        int lastId = UserDefaults.getInt(PREFERENCES_CURRENT_ID);
        // Example: a stored value of 102 cancels 100, 101 and 102; a stored 0 skips the loop. The
        // badge alarm under SILENT_ID is outside this range and is left to cancelBadge.
        for (int i = DEFAULT_ID; i <= lastId; i++) {
            cancel(i);
        }

        NotificationManager notificationManager = (NotificationManager) Utilities.getInstance().getUnityActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Also clears any shown badge notification.
        notificationManager.cancelAll();

        currentId = DEFAULT_ID;

        // Storing 0 means a new process starts again at DEFAULT_ID. In this process, currentId
        // stays at DEFAULT_ID instead.
        UserDefaults.putInt(PREFERENCES_CURRENT_ID, 0);
        UserDefaults.synchronize();
    }

    public static void cancelBadge() {
        LocalNotificationPlugin.cancel(SILENT_ID);
    }

    /**
     * Creates the two channel types whose ordinals add and addBadge put in the channelType extra.
     */
    public static void registerChannels() {
        NotificationManager notificationManager = (NotificationManager) Utilities.getInstance().getUnityActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationUtils.createNotificationChannel(notificationManager, NotificationUtils.ChannelType.Default);
        NotificationUtils.createNotificationChannel(notificationManager, NotificationUtils.ChannelType.Badge);
    }
}

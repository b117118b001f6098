/*
 * Builds and posts notifications on the channel that suits each Android version, and keeps a
 * lazily created singleton holding what the last notification tap carried. ChannelType is turned
 * into channel ids and names by getChannelId and getChannelName, and on Android 8.0 or later
 * createNotificationChannel has to register a channel before notifications posted on it are shown.
 * buildNotification uses getNotification on 8.0 and later and a compatibility builder below. The
 * tap fields are written by NotificationManager.handleTapNotification and read through static
 * getters that all go through getInstance.
 */
package com.alvolor.hcframework.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class NotificationUtils {
    /**
     * Public because NotificationManager.show posts on this channel as well.
     */
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "default_channel";

    private static final String SILENT_NOTIFICATION_CHANNEL_ID = "silent_channel";
    private static final String SCREEN_RECORDING_NOTIFICATION_CHANNEL_ID = "screen_recording_channel";
    private static final CharSequence DEFAULT_CHANNEL_NAME = "Default Notification Channel";
    private static final CharSequence SILENT_CHANNEL_NAME = "Silent Notification Channel";
    private static final CharSequence SCREEN_RECORDING_CHANNEL_NAME = "Screen Recording Notification Channel";
    private static NotificationUtils instance;
    private static final String TAG = "HCFramework";
    /**
     * Null until setTapNotificationTag runs; after a tap without a tag it holds an empty string.
     */
    private String tapNotificationTag;
    private boolean isTapLocalNotification;
    private boolean isTapPush;

    public enum ChannelType {
        Default,
        Badge,
        ScreenRecording
    }

    /**
     * On Android 8.0 and later, sound and importance come from the channel, so only the older
     * branch sets DEFAULT_SOUND itself. If the notification service is unavailable, neither branch
     * posts anything. A second post with the same notificationId replaces the shown notification.
     */
    public static void buildNotification(Context context, String title, String text, PendingIntent intent, int notificationId, ChannelType channelType) {
        android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = getNotification(context, title, text, intent, channelType);

            if (manager != null) {

                // 通知の表示
                manager.notify(notificationId, notification);
            }
        } else { // Android 7.1以前
            String channelId = getChannelId(channelType);

            int smallIconId = getSmallIcon(context);
            // The channel id has no effect before Android 8.0; it only keeps this builder call the
            // same shape as the newer one.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(smallIconId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(intent)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setAutoCancel(true);

            // Badge notifications keep plain single-line text; every other type expands to show
            // the whole text.
            if (channelType != ChannelType.Badge)
                builder = builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

            if (manager != null) {

                // 通知の表示
                manager.notify(notificationId, builder.build());
            }
        }
    }

    /**
     * Only Default and Badge register a channel; any other type returns without creating one.
     */
    public static void createNotificationChannel(android.app.NotificationManager manager, ChannelType type) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Android 8.0未満では対応しない
            return;
        }
        switch (type) {
            case Default:
                // The user-visible name of the channel.
                CharSequence channelName = DEFAULT_CHANNEL_NAME;
                int importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel =
                        new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID, channelName, importance);

                // Register the channel with the system;
                // you can't change the importance
                // or other notification behaviors after this
                manager.createNotificationChannel(mChannel);
                break;
            // Minimum importance keeps this channel silent and out of the status bar while badges
            // still show, and VISIBILITY_SECRET hides its notifications on a secure lock screen.
            case Badge:
                // The user-visible name of the channel.
                channelName = SILENT_CHANNEL_NAME;
                // The user-visible description of the channel.
                String description = channelName.toString();
                importance = android.app.NotificationManager.IMPORTANCE_MIN;
                mChannel =
                        new NotificationChannel(SILENT_NOTIFICATION_CHANNEL_ID, channelName, importance);

                mChannel.setDescription(description);
                mChannel.setShowBadge(true);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);


                // Register the channel with the system;
                // you can't change the importance
                // or other notification behaviors after this
                manager.createNotificationChannel(mChannel);
                break;
        }

    }

    /**
     * Default and any value not listed fall through to the default channel; getChannelName below
     * follows the same mapping.
     */
    public static String getChannelId(ChannelType type) {
        switch (type) {
            case Badge:
                return SILENT_NOTIFICATION_CHANNEL_ID;
            case ScreenRecording:
                return SCREEN_RECORDING_NOTIFICATION_CHANNEL_ID;
            default:
                return DEFAULT_NOTIFICATION_CHANNEL_ID;
        }
    }

    public static CharSequence getChannelName(ChannelType type) {
        switch (type) {
            case Badge:
                return SILENT_CHANNEL_NAME;
            case ScreenRecording:
                return SCREEN_RECORDING_CHANNEL_NAME;
            default:
                return DEFAULT_CHANNEL_NAME;
        }
    }

    /**
     * Created on first use and holds only the tap fields, so every static tap getter and setter
     * shares one object.
     */
    public static NotificationUtils getInstance() {
        if (instance == null) instance = new NotificationUtils();
        return instance;
    }

    /**
     * Returns null below Android 8.0, where buildNotification takes the NotificationCompat path
     * instead of calling this.
     */
    public static Notification getNotification(Context context, String title, String text, PendingIntent intent, ChannelType channelType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getChannelId(channelType);
            int smallIconId = getSmallIcon(context);
            Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setSmallIcon(smallIconId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(intent);

            if (channelType != ChannelType.Badge) {
                builder = builder.setStyle(new Notification.BigTextStyle().bigText(text));
            }

            return builder.build();
        }

        return null;
    }


    /**
     * getIdentifier returns 0 when the package has no drawable named notification_icon, and
     * callers pass the result straight to setSmallIcon.
     */
    public static int getSmallIcon(Context context) {
        // 小アイコンのIDの取得（小アイコンは必須）
        String smallIconKey = "notification_icon";
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        return resources.getIdentifier(smallIconKey, "drawable", packageName);
    }

    /**
     * Values stay in place until the next setter call overwrites them, so a getter can still
     * report the tap of an earlier launch.
     */
    public static String getTapNotificationTag(){
        return getInstance().tapNotificationTag;
    }
    public static boolean isTapLocalNotification(){
        return getInstance().isTapLocalNotification;
    }
    public static boolean isTapPushNotification(){
        return getInstance().isTapPush;
    }

    public static void setIsTapLocalNotification(boolean isTapLocalNotification){
        getInstance().isTapLocalNotification = isTapLocalNotification;
    }
    public static void setIsTapPushNotification(boolean isTapPushNotification){
        getInstance().isTapPush = isTapPushNotification;
    }
    public static void setTapNotificationTag(String tag){
        getInstance().tapNotificationTag = tag;
    }

    /**
     * Unlike the other helpers this is an instance method, reached through getInstance. It returns
     * null if the package info can't be read or the package has no launch intent.
     */
    public PendingIntent getNotificationPendingIntent(Context context, String launchType, String tag, int requestCode) {
        String packageName = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPackageName error="+e.getMessage());
        }

        if(packageName == null)
            return null;

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if(intent == null)
            return null;

        // These are the extras handleTapNotification reads back when the app is opened from this
        // notification.
        intent.putExtra("appLaunchType", launchType);
        intent.putExtra("tag", tag);
        // setFlags replaces any flag already on the launch intent. SINGLE_TOP lets a launcher
        // activity that is already on top receive the intent, rather than a new instance being
        // created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The request code keeps pending intents for different notifications apart; a later call
        // with the same code and an equal intent replaces the stored extras.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}

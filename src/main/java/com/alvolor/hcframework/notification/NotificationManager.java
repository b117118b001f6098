/*
 * Posts local notifications whose taps go to a broadcast receiver, records what a launch intent's
 * tap carried, and forwards queued tap intents to Unity as JSON. Intents queued by onClick wait in
 * a static list until EnableSystem runs, or until OnApplicationResume runs after the system is
 * enabled. Each flush sends one message per intent, in queue order, and then empties the list. All
 * state is static, so every caller shares one queue and one enabled flag.
 */
package com.alvolor.hcframework.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.alvolor.hcframework.utils.Utilities;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class NotificationManager {
    private static boolean enabled = false;
    private static boolean paused = false;

    /**
     * Filled by onClick and emptied only after a flush has sent every entry, so three queued taps
     * give three Unity messages and then an empty list.
     */
    private static ArrayList<Intent> localNotificationIntents = new ArrayList<>();

    public static void EnableSystem() {
        enabled = true;
        SendPendingLocalNotificationIntents();
    }

    public static void OnApplicationPause() {
        paused = true;
    }

    public static void OnApplicationResume() {
        paused = false;

        if (enabled)
            SendPendingLocalNotificationIntents();
    }

    private static void SendPendingLocalNotificationIntents() {
        for (Intent intent : localNotificationIntents) {
            SendUnityNotificationMessage(intent);
        }
        localNotificationIntents.clear();
    }

    private static void SendUnityNotificationMessage(Intent intent) {
        String JSONString = createJSONStringFromIntent(intent);

        Utilities.getInstance().UnitySendMessage("NotificationController", "OnNotificationReceived", JSONString);
    }
    /**
     * Example: extras id=7, type="gift" and value="10" give
     * {"ID":7,"CustomData":"{\"Type\":\"gift\",\"Value\":\"10\"}"}. CustomData is a JSON string,
     * not a nested object. A missing id becomes 0, and if either type or value is missing
     * CustomData is the string "{}".
     */
    private static JSONObject createJSONObjectFromIntent(Intent intent){
        JSONObject returnJSON = new JSONObject();
        try {
            returnJSON.put("ID", intent.getIntExtra("id", 0));

            JSONObject customDataJSON = new JSONObject();
            String type = intent.getStringExtra("type");
            String value = intent.getStringExtra("value");

            if (type != null && value != null) {
                customDataJSON.put("Type", type);
                customDataJSON.put("Value", value);
            }

            returnJSON.put("CustomData", customDataJSON.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnJSON;
    }

    private static String createJSONStringFromIntent(Intent intent) {
        JSONObject jsonObject = createJSONObjectFromIntent(intent);
        if (jsonObject == null)
            return "{}";
        return jsonObject.toString();
    }

    public static void handleTapNotification(Intent intent){
        Bundle bundle = intent.getExtras();
        if(bundle == null)
            return;

        // Only the exact value local_notification counts as a local tap;
        // NotificationUtils.getNotificationPendingIntent puts this key on the launch intent it
        // builds.
        boolean isTapLocalNotification = bundle.containsKey("appLaunchType") &&
                                         bundle.getString("appLaunchType").equals("local_notification");
        NotificationUtils.setIsTapLocalNotification(isTapLocalNotification);

        // A push tap is recognised by the mere presence of an hc or ll extra, whatever its value.
        boolean isTapPushNotification = bundle.containsKey("hc") || bundle.containsKey("ll");
        NotificationUtils.setIsTapPushNotification(isTapPushNotification);

        String tapNotificationTag = (bundle.containsKey("tag")) ? bundle.getString("tag") : "";
        NotificationUtils.setTapNotificationTag(tapNotificationTag);
    }

    /**
     * Queues without checking enabled, so a tap that arrives before EnableSystem is held rather
     * than dropped.
     */
    public static void onClick(Intent intent) {
        localNotificationIntents.add(intent);
    }

    /**
     * The bundle's id extra, defaulting to 0, is the id the notification is posted under, so a
     * second post with the same id replaces the first; notificationId only serves as the
     * PendingIntent request code.
     */
    public static void show(Context context, Bundle bundle, String tag, int notificationId) {
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        int id = bundle.getInt("id", 0);
        String title = bundle.getString("title");
        String message = bundle.getString("message");

        Intent notificationIntent = new Intent(context, NotificationClickHandler.class);
        notificationIntent.putExtra("tag", tag);
        notificationIntent.putExtra("request_code", notificationId);
        // PendingIntent matching ignores extras but compares the action, so a title-specific
        // action stops notifications with different titles from sharing one PendingIntent when
        // their request codes coincide.
        notificationIntent.setAction("notification_title_" + title);
        // Copied after tag and request_code, so a bundle holding either key overrides those
        // values.
        notificationIntent.putExtras(bundle);

        // With FLAG_UPDATE_CURRENT, an existing matching PendingIntent keeps its identity but
        // takes these new extras.
        PendingIntent intent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;

        int smallIconID = NotificationUtils.getSmallIcon(context);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
            // From Android 8.0 a notification is only posted on a channel.
            notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, NotificationUtils.DEFAULT_NOTIFICATION_CHANNEL_ID)
                    : new Notification.Builder(context))
                    .setSmallIcon(smallIconID)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .build();
        }
        else {
            notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(smallIconID)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .build();
        }

        notificationManager.notify(id, notification);
    }

}

package com.alvolor.hcframework.notification;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

/**
 * Posts a push message's data as a notification. The app's own messaging service hands the data
 * in through HCFramework.handleFirebaseMessage.
 */
public class KaFirebaseMessagingService {
    public static void handleFirebaseMessage(Context context, Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (entry.getKey().equals("id")) {
                bundle.putInt("id", Integer.parseInt(entry.getValue()));
            } else {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }

        // The notification's id is its tap intent's request code: a message with the same id
        // replaces that notification anyway, and messages with different ids keep their own extras.
        NotificationManager.show(context, bundle, data.get("tag"), bundle.getInt("id", 0));
    }
}

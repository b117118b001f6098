/*
 * Tests the push path: each Firebase data map is posted as a system notification keyed by its
 * "id", and tapping it reopens GameActivity. The tap is reported to Unity only after the system is
 * enabled and the app resumes. The second test covers how onNewIntent classifies a launch as push,
 * local or neither. The third shows a click queued before EnableSystem being delivered as soon as
 * EnableSystem runs.
 */
package com.alvolor.hcframework.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.alvolor.hcframework.HCFramework;
import com.alvolor.hcframework.UnityHost;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class NotificationManagerTest extends UnityHost {
    @Test
    public void postsAPushMessageAndReportsItsTapToUnity() throws Exception {
        // The third test shows that without EnableSystem, a queued tap is held back rather than
        // reported on resume.
        NotificationManager.EnableSystem();
        HCFramework.handleFirebaseMessage(application, Map.of("id", "41", "title", "Sale", "message", "Coins at half price",
                "tag", "promo", "type", "shop", "value", "coins", "hc", "1"));
        HCFramework.handleFirebaseMessage(application, Map.of("id", "42", "title", "Sale", "message", "Gems at half price",
                "tag", "promo", "type", "shop", "value", "gems", "hc", "1"));

        android.app.NotificationManager manager =
                (android.app.NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both messages share the tag "promo", yet each stays posted under its own id, 41 and 42.
        assertEquals("Gems at half price", shadowOf(shadowOf(manager).getNotification(42)).getContentText());
        Notification notification = shadowOf(manager).getNotification(41);
        assertEquals(NotificationUtils.DEFAULT_NOTIFICATION_CHANNEL_ID, notification.getChannelId());

        notification.contentIntent.send();
        idle();
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), opened.getComponent().getClassName());
        // Nothing reaches Unity at tap time; the report waits for the resume below.
        assertTrue(unityMessages().isEmpty());

        HCFramework.onActivityResume();
        // CustomData is itself a JSON string built from the "type" and "value" extras. Its quotes
        // are therefore escaped a second time inside the outer object.
        assertEquals(List.of("NotificationController.OnNotificationReceived: "
                + "{\"ID\":41,\"CustomData\":\"{\\\"Type\\\":\\\"shop\\\",\\\"Value\\\":\\\"coins\\\"}\"}"), unityMessages());
        // A second resume sends nothing new, so the first report consumes the pending tap.
        HCFramework.onActivityResume();
        assertEquals(1, unityMessages().size());
    }

    @Test
    public void recordsWhatLaunchedTheApp() {
        HCFramework.onNewIntent(activity, new Intent().putExtra("ll", "1").putExtra("tag", "promo"));
        assertTrue(NotificationUtils.isTapPushNotification());
        assertFalse(NotificationUtils.isTapLocalNotification());
        assertEquals("promo", NotificationUtils.getTapNotificationTag());

        HCFramework.onNewIntent(activity, new Intent().putExtra("appLaunchType", "local_notification"));
        assertFalse(NotificationUtils.isTapPushNotification());
        assertTrue(NotificationUtils.isTapLocalNotification());
        // A local launch without a "tag" extra reports an empty tag, and the push flag left by the
        // previous intent is cleared.
        assertEquals("", NotificationUtils.getTapNotificationTag());

        HCFramework.onNewIntent(activity, new Intent());
        // An intent with no launch extras leaves the local flag as the prior call set it.
        assertTrue(NotificationUtils.isTapLocalNotification());
    }

    @Test
    public void sendsEmptyCustomDataWithoutBothTypeAndValue() {
        // Only "type" is given, so CustomData comes out as "{}" rather than a half-filled object.
        NotificationManager.onClick(new Intent().putExtra("id", 7).putExtra("type", "shop"));
        NotificationManager.OnApplicationResume();
        assertTrue(unityMessages().isEmpty());

        NotificationManager.EnableSystem();
        assertEquals(List.of("NotificationController.OnNotificationReceived: {\"ID\":7,\"CustomData\":\"{}\"}"), unityMessages());
    }
}

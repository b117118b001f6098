/*
 * Checks that HCFramework keeps its first activity when onCreateActivity is called again, and that
 * it passes activity results and resume calls on to the plugins that queue Unity messages.
 */
package com.alvolor.hcframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alvolor.hcframework.notification.NotificationManager;
import com.alvolor.hcframework.notification.NotificationUtils;
import com.alvolor.hcframework.utils.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HCFrameworkTest extends UnityHost {
    @Test
    public void initialisesOnceAndForwardsLifecycleCalls() {
        GameActivity recreated = Robolectric.buildActivity(GameActivity.class).setup().get();
        // A second activity launched with a local-notification extra: the framework keeps the
        // first activity and does not count this as a notification launch.
        HCFramework.onCreateActivity(recreated, new Intent().putExtra("appLaunchType", "local_notification"));
        assertSame(activity, HCFramework.getInstance().getContext());
        assertSame(activity, Utilities.getInstance().getUnityActivity());
        assertFalse(NotificationUtils.isTapLocalNotification());

        // A share result goes on to ShareUtils, a resume to the notification queue.
        HCFramework.onActivityResult(783, 0, null);
        // Enables the notification system so the queued click is sent to Unity on resume.
        NotificationManager.EnableSystem();
        NotificationManager.onClick(new Intent().putExtra("id", 3));
        HCFramework.onActivityPause();
        HCFramework.onActivityResume();
        HCFramework.onActivityDestroy();

        // Messages follow the call order: the share result first, then the click that was handed
        // out on resume.
        assertEquals("HCFrameworkReceiver.OnShareScreenComplete: {\"Method\":\"\",\"Completed\":true}", unityMessages().get(0));
        assertTrue(unityMessages().get(1).startsWith("NotificationController.OnNotificationReceived: {\"ID\":3"));
    }
}

/*
 * Tests that a scheduled local notification becomes an AlarmManager alarm, then a posted
 * notification whose tap reopens GameActivity, and how alarm request codes are numbered and
 * cancelled. scheduledRequestCodes reads each pending alarm's saved intent through the Robolectric
 * shadow and pulls out its "requestCode" extra, so assertions can compare the live alarms as plain
 * integers. The second test uses restartProcess from the shared host to check numbering across a
 * new process.
 */
package com.alvolor.hcframework.localnotificationplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alvolor.hcframework.HCFramework;
import com.alvolor.hcframework.UnityHost;
import com.alvolor.hcframework.notification.NotificationUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class LocalNotificationPluginTest extends UnityHost {
    /**
     * Codes come back in the order the shadow alarm manager lists its alarms. An alarm whose
     * intent has no such extra shows up as -1.
     */
    private List<Integer> scheduledRequestCodes() {
        List<Integer> codes = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            codes.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("requestCode", -1));
        }
        return codes;
    }

    @Test
    public void postsTheNotificationWhenTheAlarmFiresAndItsTapOpensTheApp() throws Exception {
        LocalNotificationPlugin.registerChannels();
        LocalNotificationPlugin.add(60, "Come back!", "Your coins are waiting", "daily", 0);

        ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // A 60-second delay must land at least 59 seconds ahead, leaving one second of slack for
        // time spent between the add call and this check.
        assertTrue(alarm.getTriggerAtMs() >= System.currentTimeMillis() + 59000);
        // Sending the alarm's PendingIntent by hand plays the system's part. idle() then runs the
        // queued work so the notification is posted before it is looked up.
        alarm.operation.send();
        idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is expected under id 100, the same start value the second test asserts
        // for request codes.
        Notification notification = shadowOf(manager).getNotification(100);
        assertEquals(NotificationUtils.DEFAULT_NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertEquals("Come back!", shadowOf(notification).getContentTitle());

        notification.contentIntent.send();
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), opened.getComponent().getClassName());
        // Passing the started intent back through onNewIntent is what marks the launch as a
        // local-notification tap and records its tag.
        HCFramework.onNewIntent(activity, opened);
        assertTrue(NotificationUtils.isTapLocalNotification());
        assertEquals("daily", NotificationUtils.getTapNotificationTag());
    }

    @Test
    public void numbersAlarmsFromOneHundredOnAcrossARestartAndCancelsThemAll() throws Exception {
        LocalNotificationPlugin.add(60, "a", "a", "a", 0);
        LocalNotificationPlugin.add(60, "b", "b", "b", 3600);
        restartProcess();
        LocalNotificationPlugin.add(60, "c", "c", "c", 0);
        LocalNotificationPlugin.addBadge(60, "badge", 0);
        // After the restart the next code is 102, not 100, so the counter outlives the process.
        // The badge alarm uses 9999, outside that sequence.
        assertEquals(List.of(100, 101, 102, 9999), scheduledRequestCodes());

        LocalNotificationPlugin.cancelAll();
        // cancelAll leaves the badge alarm in place; only cancelBadge removes it.
        assertEquals(List.of(9999), scheduledRequestCodes());
        LocalNotificationPlugin.cancelBadge();
        assertTrue(scheduledRequestCodes().isEmpty());

        LocalNotificationPlugin.add(60, "d", "d", "d", 0);
        // The check expects cancel(101) to leave nothing scheduled, including the alarm just added
        // for "d".
        LocalNotificationPlugin.cancel(101);
        assertTrue(scheduledRequestCodes().isEmpty());
    }
}

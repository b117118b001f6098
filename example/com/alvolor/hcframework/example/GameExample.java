/*
 * Runs a game activity under Robolectric and sends its create, resume, pause and destroy steps to
 * HCFramework. It then makes the start-up calls a game would make to storage, billing and local
 * notifications, and prints what comes back. onCreate sets UnityPlayer.currentActivity before it
 * starts the framework, so the activity is current before play makes its first plugin call.
 * Billing results appear only after the main looper is idled. Messages for Unity are read from the
 * log tag "Unity" once the activity is destroyed.
 */
package com.alvolor.hcframework.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.alvolor.hcframework.HCFramework;
import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.iap.IapPlugin;
import com.alvolor.hcframework.localnotificationplugin.LocalNotificationPlugin;
import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start. A Unity game loads this library, so here a tiny game activity plays the host under
 * Robolectric: it forwards its lifecycle to HCFramework, makes a few plugin calls as a game's
 * scripts would at start, and prints what Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Its lifecycle is driven by setup() and by pause().stop().destroy() in play.
     */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Set first, so the framework starts with this activity already current.
            UnityPlayer.currentActivity = this;
            // The application is started before the activity, the order an app process follows.
            HCFramework.onCreateApplication(getApplication());
            HCFramework.onCreateActivity(this, getIntent());
        }

        @Override
        protected void onResume() {
            super.onResume();
            HCFramework.onActivityResume();
        }

        @Override
        protected void onPause() {
            // Unlike onResume, the framework hears of the pause before the activity's own pause
            // runs.
            HCFramework.onActivityPause();
            super.onPause();
        }

        @Override
        protected void onDestroy() {
            HCFramework.onActivityDestroy();
            super.onDestroy();
        }
    }

    @Test
    public void play() {
        // setup() runs onCreate, onStart and onResume, so HCFramework is started and resumed
        // before any plugin call below.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();

        UserDefaults.putInt("best_score", 4200);
        // Puts alone do not store the value (UserDefaultsTest sees contains return false before
        // synchronize), so synchronize runs before the read.
        UserDefaults.synchronize();
        System.out.println("UserDefaults best_score = " + UserDefaults.getInt("best_score"));

        // Prices are in micros: 990000 is 0.99 USD and 4490000 is 4.49 EUR.
        BillingClient.addProduct("coins_100", BillingClient.ProductType.INAPP, 990000, "USD");
        BillingClient.addProduct("vip_monthly", BillingClient.ProductType.SUBS, 4490000, "EUR");
        // Arguments are the consumable ids, the non-consumable ids and the subscription ids.
        IapPlugin.initBilling("coins_100", "", "vip_monthly");
        // Billing answers on the main looper, so it is idled before prices are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (String productId : new String[] {"coins_100", "vip_monthly"}) {
            System.out.println("Price of " + productId + " = " + IapPlugin.getLocalizedPriceText(productId)
                    + " (" + IapPlugin.getLocalizedPrice(productId) + " " + IapPlugin.getPriceCurrencyCode(productId) + ")");
        }
        // Sends the product's details to Unity, so they appear in the log printed at the end.
        IapPlugin.queryProductDetail("coins_100");

        LocalNotificationPlugin.registerChannels();
        LocalNotificationPlugin.add(3600, "Come back!", "Your daily coins are waiting", "daily_bonus", 0);
        AlarmManager alarms = (AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE);
        // The alarm manager's shadow lists what add scheduled.
        System.out.println("Local notifications scheduled = " + shadowOf(alarms).getScheduledAlarms().size());

        // Runs onPause and onDestroy, so HCFramework's pause and destroy calls happen before the
        // log is read.
        game.pause().stop().destroy();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity received " + item.msg);
        }
    }
}

/*
 * Base class for the plugin tests. Before each test it registers a launcher activity for the app
 * package, reports external storage as mounted and installs a no-op default crash handler. It then
 * resets the static fields of the listed classes and starts the framework on a new activity.
 * Subclasses call restartProcess to check what lasts over a restart, idle to run posted
 * main-looper work, and the network helpers to drive the connectivity callbacks that plugins
 * registered. Tests compare unityMessages, in order, with what they expect.
 */
package com.alvolor.hcframework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.alvolor.hcframework.cmp.CmpPlugin;
import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.crashlogger.KaCrashLogger;
import com.alvolor.hcframework.googleInAppReviews.GoogleInAppReviews;
import com.alvolor.hcframework.iap.IapPlugin;
import com.alvolor.hcframework.localnotificationplugin.LocalNotificationPlugin;
import com.alvolor.hcframework.network.NetworkChangeHandler;
import com.alvolor.hcframework.notification.NotificationManager;
import com.alvolor.hcframework.notification.NotificationUtils;
import com.alvolor.hcframework.screenrecording.ScreenRecordingHandler;
import com.alvolor.hcframework.ui.VideoViewActivity;
import com.alvolor.hcframework.utils.ShareUtils;
import com.alvolor.hcframework.utils.Utilities;
import com.alvolor.hcframework.utils.VideoUtilities;
import com.alvolor.hcframework.vibration.VibrationPlugin;
import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Plays the Unity host for each test: a fresh process (the static state of the plug-in, the
 * stand-ins and the file provider's path cache cleared), the game's launcher activity as
 * UnityPlayer.currentActivity, and the framework started through HCFramework as the game starts
 * it. What Unity receives is read back from the UnityPlayer stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHost {
    /**
     * Classes whose static state would otherwise carry over from one test to the next in the same
     * JVM; a class left out keeps its values.
     */
    private static final Class<?>[] PROCESS_STATE = {
        HCFramework.class, Utilities.class, UserDefaults.class, KaCrashLogger.class, IapPlugin.class,
        CmpPlugin.class, NetworkChangeHandler.class, NotificationManager.class, NotificationUtils.class,
        LocalNotificationPlugin.class, ScreenRecordingHandler.class, GoogleInAppReviews.class,
        VideoUtilities.class, VideoViewActivity.class, VibrationPlugin.class, ShareUtils.class,
        BillingClient.class, UnityPlayer.class, FileProvider.class,
    };

    /**
     * Registered as the launcher in startGame, so getLaunchIntentForPackage finds it.
     */
    public static class GameActivity extends Activity {
    }

    protected Application application;
    protected Activity activity;

    @Before
    public void startGame() throws Exception {
        application = RuntimeEnvironment.getApplication();
        ComponentName game = new ComponentName(application, GameActivity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(game);
        // Adds a MAIN/LAUNCHER filter; without it the package has no launch intent to open.
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(game, launcher);
        // Reported as mounted for code that writes to the external files directory, such as saved
        // recordings.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The system's handler, which the crash logger passes each crash on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        // Runs after the handler is set, so the framework starts with that handler already the
        // default.
        restartProcess();
    }

    /** Clears the plug-in's static state, as a new process would, and starts the game again. */
    protected void restartProcess() throws Exception {
        for (Class<?> type : PROCESS_STATE) {
            for (Field field : type.getDeclaredFields()) {
                // Instance fields and synthetic fields are skipped.
                if (!Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                // Collections and maps are emptied in place, which also covers final ones that
                // cannot be reassigned.
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (!Modifier.isFinal(field.getModifiers())) {
                    Class<?> t = field.getType();
                    // Other non-final fields go back to false, 0, 0L, "" or null, so a lazily made
                    // singleton such as VibrationPlugin's instance is rebuilt on its next
                    // getInstance. Final fields that are not collections or maps keep their
                    // values.
                    field.set(null, t == boolean.class ? false : t == int.class ? 0 : t == long.class ? 0L
                            : t == String.class ? "" : null);
                }
            }
        }
        // A new activity on each restart, made current before the framework starts.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        HCFramework.onCreateApplication(application);
        HCFramework.onCreateActivity(activity, activity.getIntent());
    }

    /** Each message Unity received, as "object.method: text". */
    protected static List<String> unityMessages() {
        // Reads the whole log, which restartProcess does not clear, so messages from before a
        // restart still count; KaCrashLoggerTest sees 2 after its second restart.
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    protected static void idle() {
        // Runs the tasks waiting on the main looper; posted work does not run until this is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device reports its network to every registered callback. */
    protected void networkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            // Each callback is called directly with a network whose id is 1.
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    protected void networkLost() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            // Same as networkAvailable, but every callback hears that network 1 was lost.
            callback.onLost(ShadowNetwork.newInstance(1));
        }
    }

    /** The device has no active network at all. */
    protected void networkGone() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network info is cleared; callbacks are not told. CmpPluginTest and
        // GoogleInAppReviewsTest use this to make requests fail.
        shadowOf(manager).setActiveNetworkInfo(null);
    }
}

/*
 * A lazily created singleton that holds the app context, the current Unity activity and the app
 * start time, alongside static device, locale, storage and network queries called from Unity. init
 * must run first: it stores the context and reads UnityPlayer.currentActivity by reflection, and
 * every method that touches context or unityActivity depends on it. setAppCreateTime sets the base
 * that getAppElapsedTime measures from. UnitySendMessage forwards strings to Unity through
 * reflection, so this class needs no compile-time Unity dependency.
 */
package com.alvolor.hcframework.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.alvolor.hcframework.core.UserDefaults;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Utilities {
    /**
     * UserDefaults key under which the Android ID is cached after its first lookup.
     */
    private static final String USER_UDID = "userUdid";
    private static final String TAG = "HCFramework";
    /**
     * getInstance returns this object; its fields stay null until init runs.
     */
    private static Utilities instance;
    private Activity unityActivity;
    private Context context;
    /**
     * Wall-clock milliseconds recorded by setAppCreateTime; it stays 0 until then, so
     * getAppElapsedTime would return milliseconds since the epoch.
     */
    private long appCreateTime;

    public static String getAdvertisingId() {
        String id = "";
        try {
            // getAdvertisingIdInfo blocks on Play services and throws IllegalStateException on the
            // main thread; any exception is caught, and the method then returns "".
            AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getInstance().context);
            id = idInfo.getId();
            if (id == null || id.isEmpty()) {
                // fall back to the advertising ID from the system settings
                id = Settings.Secure.getString(getInstance().context.getContentResolver(), "advertising_id");

                if (id == null || id.isEmpty()) {
                    // The order is the Play services ID, then the settings value, then "Not
                    // Supported"; an exception earlier in the try block leaves the empty string.
                    id = "Not Supported";
                }
            }
            Log.i(TAG, "Advertising ID: " + id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public static String getAndroidBrowser() {
        try {
            // This asks which activity handles a plain https VIEW intent and returns its label;
            // when nothing resolves, the resulting NullPointerException is caught and "unknown" is
            // returned.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
            return getInstance().context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).
                    loadLabel(getInstance().context.getPackageManager()).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "unknown";
        }
    }

    public static String getAndroidId() {
        // The cached value wins, so the settings lookup and the write happen only while the cache
        // is empty.
        String res = UserDefaults.getString(USER_UDID, "");

        if (res.isEmpty()) {
            if (Utilities.getInstance().unityActivity != null) {
                res = Settings.Secure.getString(Utilities.getInstance().unityActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Writing and synchronizing at once lets later calls read the cache.
                UserDefaults.putString(USER_UDID, res);
                UserDefaults.synchronize();
            } else {
                Log.e(TAG, "getAndroidId: error failed to get id context is missing");
                // Without a Unity activity the method returns "" and logs the stack so the early
                // caller can be found.
                Utilities.getInstance().printStacktrace();
            }
        }

        return res;
    }

    public static long getAppElapsedTime() {
        return System.currentTimeMillis() - getInstance().appCreateTime;
    }

    public static String getDeviceSpace() {
        Context context = Utilities.getInstance().context;
        String result = "";
        // The result is "free,total" as formatted sizes such as "12.34 GB,64.00 GB". Free space
        // always comes from the data directory; on API 26+ the total comes from
        // StorageStatsManager for the primary volume.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (storageManager == null || storageStatsManager == null) {
                // Missing services yield "," so callers that split on the comma still get two
                // empty fields.
                return ",";
            }
            try {
                long freeBytes = Environment.getDataDirectory().getFreeSpace();
                result = Formatter.formatFileSize(context, freeBytes);

                StorageVolume primaryVolume = storageManager.getPrimaryStorageVolume();
                String uuidStr = primaryVolume.getUuid();
                // getUuid returns null for the primary built-in volume, and UUID_DEFAULT stands
                // for that volume in getTotalBytes.
                UUID uuid = (uuidStr == null ? StorageManager.UUID_DEFAULT
                        : UUID.fromString(uuidStr));
                long totalBytes = storageStatsManager.getTotalBytes(uuid);
                result += "," + Formatter.formatFileSize(context, totalBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                long freeBytes = Environment.getDataDirectory().getFreeSpace();
                long totalBytes = Environment.getDataDirectory().getTotalSpace();

                result = Formatter.formatFileSize(context, freeBytes);
                result += "," + Formatter.formatFileSize(context, totalBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static String getDisplayCountry() {
        Locale currentLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentLocale = getInstance().context.getResources().getConfiguration().getLocales().get(0);
        } else {
            currentLocale = getInstance().context.getResources().getConfiguration().locale;
        }
        // The country name is always in English, such as "Germany" for a de_DE locale, whatever
        // the device language.
        return currentLocale.getDisplayCountry(Locale.US);
    }

    /**
     * Free bytes are available blocks times block size, multiplied as BigInteger so the product
     * can't overflow, then divided by 1048576. For example, 1,000,000 blocks of 4096 bytes give
     * 4,096,000,000 bytes, which is 3906 MB after truncation.
     */
    public static long getFreeSpaceMB(boolean checkExternal) {
        StatFs stat = getStats(checkExternal);
        long freeBlocks = stat.getAvailableBlocksLong();
        long blockSize = stat.getBlockSizeLong();
        BigInteger b = BigInteger.valueOf(freeBlocks);
        BigInteger b2 = BigInteger.valueOf(blockSize);

        BigInteger ret = b.multiply(b2);
        ret = ret.divide(BigInteger.valueOf(1048576L));

        return ret.intValue();
    }

    public static Utilities getInstance() {
        if (instance == null) {
            instance = new Utilities();
        }
        return instance;
    }

    public static String getLanguageCode() {
        Locale currentLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentLocale = getInstance().context.getResources().getConfiguration().getLocales().get(0);
        } else {
            currentLocale = getInstance().context.getResources().getConfiguration().locale;
        }
        return currentLocale.getLanguage();
    }

    public static long getMemoryUsed() {
        long result = 0;
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager)
                    getInstance().context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // This is device-wide RAM in use, total minus available, in MiB; any failure returns
            // 0.
            result = (mi.totalMem - mi.availMem) / 1048576L;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static float getRefreshRate() {
        // This reads the Unity activity, not the stored context.
        WindowManager windowManager = (WindowManager) getInstance().unityActivity.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRefreshRate();
    }

    public static String getRegion() {
        try {
            // It reads the JVM default locale, which can differ from the resource configuration
            // used by getDisplayCountry.
            return Locale.getDefault().getCountry();
        } catch (Exception e) {
            return "US";
        }
    }

    @SuppressWarnings("deprecation")
    private static StatFs getStats(boolean checkExternal) {
        String path;
        if (checkExternal) {
            // getExternalStorageDirectory is deprecated, which the annotation on this method
            // silences.
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            // The internal check measures the data partition, where the app's own files live.
            path = Environment.getDataDirectory().getAbsolutePath();
        }
        return new StatFs(path);
    }

    public static boolean isPackageInstalled(String packageName) {
        PackageManager pm = getInstance().unityActivity.getPackageManager();
        try {
            // A missing package throws NameNotFoundException and gives false; on Android 11+
            // packages not visible to this app under package visibility rules also appear missing.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void UnitySendMessage(String gameObject, String functionName, String messageBody) {
        try {
            // Unity's player class and method are looked up on each call, and any failure,
            // including a Unity-less runtime, is logged instead of thrown.
            Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
            Method m = cls.getMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class});
            m.invoke(unityActivity, gameObject, functionName, messageBody);
        } catch (Exception ex) {
            Log.e(TAG, "UnitySendMessage error! error=" + ex.getMessage());
        }
    }

    public String getString(int resId) {
        // Throws NullPointerException when init found no Unity activity.
        return unityActivity.getResources().getString(resId);
    }

    public Activity getUnityActivity() {
        return unityActivity;
    }

    public void init(Context context) {
        this.context = context;

        try {
            Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
            Field f = cls.getDeclaredField("currentActivity");
            // currentActivity is static, so the argument to get does not matter; the activity is
            // captured once here and never refreshed.
            unityActivity = (Activity) f.get(cls);
        } catch (Exception ex) {
            Log.e(TAG, "Get UnityActivity error! error=" + ex.getMessage());
        }
    }

    public boolean isDebug() {
        try {
            // It reads the host package's BuildConfig.DEBUG, and a class that is missing or named
            // differently yields false.
            Class<?> cls = Class.forName(unityActivity.getPackageName() + ".BuildConfig");
            Field field = cls.getField("DEBUG");
            return (boolean) field.get(null);
        } catch (Exception ex) {
            Log.e(TAG, "Get BuildConfig.DEBUG error! error=" + ex.getMessage());
            return false;
        }
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true only when an active network exists and reports connected.
        if (cm != null &&
                cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Joins the items with commas and no escaping, so ["a","b"] gives "a,b" and an empty list
     * gives ""; items that contain commas do not survive stringToList.
     */
    public String listToString(List<String> list) {
        StringBuilder strBuild = new StringBuilder();

        for (int i = 0; i < list.size(); i++) {
            if (i != 0) {
                strBuild.append(",");
            }

            strBuild.append(list.get(i));
        }

        return strBuild.toString();
    }

    public void printStacktrace() {
        Log.i(TAG, "Printing stack trace:");
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();

        // Starting at index 2 skips the frames for Thread.getStackTrace and this method, so output
        // begins at the caller.
        for (int i = 2; i < elements.length; i++) {
            StackTraceElement s = elements[i];
            Log.i(TAG, "\tat " + s.getClassName() + "." + s.getMethodName()
                    + "(" + s.getFileName() + ":" + s.getLineNumber() + ")");
        }
    }

    public void setAppCreateTime() {
        appCreateTime = System.currentTimeMillis();
    }

    public List<String> stringToList(String input) {
        List<String> outputList = new ArrayList<String>();

        if (input == null || input.isEmpty()) {
            return outputList;
        }

        // A limit of -1 keeps trailing empty pieces, and the loop then drops every empty piece, so
        // "a,,b," gives ["a","b"].
        String[] array = input.split(",", -1);

        for (String s : array) {
            if (!s.isEmpty()) {
                outputList.add(s);
            }
        }

        return outputList;
    }
}

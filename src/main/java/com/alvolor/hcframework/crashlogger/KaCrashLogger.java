/*
 * Turns uncaught exceptions into text crash reports, keeps them in a queue persisted to a
 * serialized file, and hands them one at a time to a Unity receiver object. init creates the
 * shared instance, whose constructor installs the process-wide exception handler. setContext then
 * reads preferences and package data and may delete the saved queue when the app's version code
 * changed, before loadLogs restores what remains. Every addition or removal rewrites the file
 * through saveLogs. Sending is a handshake: sendQueuedLogs sends the head entry, and each
 * onSendCrashLogFinished call drops it and sends the next.
 */
package com.alvolor.hcframework.crashlogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.utils.DebugLog;
import com.alvolor.hcframework.utils.KaObjectSerializer;
import com.alvolor.hcframework.utils.ObjectSerializer;
import com.alvolor.hcframework.utils.Utilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

public class KaCrashLogger
{
	/* -- Crash log data class -- */
	private static class KaCrashLog
	{
		String appVersionName = "";
		String date = "";
		String deviceId = "";
		String deviceModel = "";
		String errorDescription = "";
		int logId = 0;
		String stackTrace = "";
		String systemName = "";
		String systemVersion = "";
		long timeSinceSessionStart = 0;

		/**
		 * Formats the crash information as the text that is queued and sent.
		 *
		 * @return A string containing all relevant crash data.
		 */
		@Override
		public String toString()
		{
			// Builds one semicolon-terminated "key = value" line per field, so a report starts
			// "logId = 3;" and continues with date, build, model and so on, with the stack trace
			// on its own lines after "stackTrace = ".
			String dataString = String.format("logId = %d;", logId);
			dataString += String.format("\ndate = %s;", date);
			dataString += String.format("\nbuildVersion = %s;", appVersionName);
			dataString += String.format("\nmodel = %s;", deviceModel);
			dataString += String.format("\nsystemName = %s;", systemName);
			dataString += String.format("\nsystemVersion = %s;", systemVersion);
			// timeSpent is the whole number of seconds since session start, written in base 10.
			dataString += String.format("\ntimeSpent = %s;", Long.toString(timeSinceSessionStart, 10));
			dataString += String.format("\nuid = %s;", deviceId);
			dataString += String.format("\nreason = %s;", errorDescription);
			dataString += String.format("\nstackTrace = \n%s;", stackTrace);

			return dataString;
		}
	}

	/* -- Statics -- */
	private static final int MAX_LOGGED_CRASH_COUNT = 1;
	/**
	 * File name under which the serializer reads and writes the queued report strings;
	 * deletePreviousLogs removes it when the version code changes.
	 */
	private static final String CRASH_LOGGER_QUEUED_LOGS_FILENAME = "kaCrashLogQueued.sav";
	private static final String PREFERENCE_FILE_NAME = "com.alvolor.hcframework.crashlogger.KaCrashLogger.pref";
	private static final String PREFERENCE_NEXT_LOG_ID_KEY = "NEXT_LOG_ID";
	private static final String SYSTEM_NAME = "Android";
	private static final String TAG = "HCFramework";
	private static final String UNITY_ON_SEND_LOG_FUNCTION = "OnSendCrashLog";
	private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";
	private static KaCrashLogger sharedInstance;

	/**
	 * The application context. In order to access crash log data stored on
	 * disk via SharedPreferences and an ObjectSerializer we need the Context.
	 */
	private Context context = null;
	private String appPackageName = null;
	private String appVersionName = null;
	/**
	 * Negative until setContext loads the stored counter; while it is negative, generateLogId
	 * hands out 0 and persists nothing.
	 */
	private int nextLogId = -10;
	private ObjectSerializer serializer = null;
	private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = null;
	private String deviceModel = null;
	private SharedPreferences preferences = null;
	/**
	 * Pending report strings in send order; index 0 is the one currently handed to Unity.
	 */
	private ArrayList<String> queuedLogs = new ArrayList<>();
	private long sessionStartTime = 0;
	private String systemVersion = null;
	private int loggedCrashCount = 0;

	public KaCrashLogger()
	{
		super();

		this.sessionStartTime = System.currentTimeMillis();
		this.systemVersion = Integer.toString(Build.VERSION.SDK_INT, 10);
		final String model = Build.MODEL;
		// A model name that already starts with the maker is kept as is, so maker "M" with model
		// "M 5" gives "M 5", while model "Z9" gives "M Z9".
		this.deviceModel = model.startsWith(Build.MANUFACTURER) ? model : Build.MANUFACTURER + " " + model;
		// Captured before being replaced, so handleUncaughtException can pass the crash on after
		// logging it.
		this.defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

		/* Install our custom exception handler */
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			handleUncaughtException(thread, e);
		});
	}

	/* -- Static Interface -- */

	public static void addTestCrashLog(String description)
	{
		Log.d(TAG, "addTestCrashLog: deviceId=" + Utilities.getAndroidId() + ",description=" + description);

		// Queues the description as is, not in the KaCrashLog format; init must have run first,
		// since sharedInstance is only assigned there.
		sharedInstance.logCrash(description);
	}

	public static void init()
	{
		// Later calls do nothing, so the handler is installed once. setContext runs before the
		// serializer is assigned, so its cleanup can delete the file before loadLogs reads it.
		if (sharedInstance == null)
		{
			sharedInstance = new KaCrashLogger();
			sharedInstance.setContext(Utilities.getInstance().getUnityActivity());
			sharedInstance.serializer = KaObjectSerializer.getSharedInstance();
			sharedInstance.loadLogs();
		}
	}

	public static void onSendCrashLogFinished()
	{
		// Drops the entry whose send just finished, which is the head sent by sendQueuedLogs or by
		// the previous call, then persists the shorter queue before sending the new head.
		sharedInstance.queuedLogs.remove(0);

		sharedInstance.saveLogs();

		if (sharedInstance.queuedLogs.size() > 0)
		{
			DebugLog.i(TAG, "Sending the next " + sharedInstance.queuedLogs.size() + " crash log");
			final String crashData = sharedInstance.queuedLogs.get(0);
			Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME,
					UNITY_ON_SEND_LOG_FUNCTION, crashData);
		}
		else
		{
			DebugLog.i(TAG, "No crash logs to send.");
		}
	}

	public static void sendQueuedLogs()
	{
		// Only the head is sent; the rest follow one by one as Unity reports each send finished
		// through onSendCrashLogFinished.
		if (sharedInstance.queuedLogs.size() > 0)
		{
			DebugLog.i(TAG,
					String.format("Sending %d crash logs to the server...",
							sharedInstance.queuedLogs.size()));
			final String crashData = sharedInstance.queuedLogs.get(0);
			Utilities.getInstance()
					.UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, UNITY_ON_SEND_LOG_FUNCTION,
							crashData);
		}
		else
		{
			DebugLog.i(TAG, "No crash logs to send.");
		}
	}

	/* -- Instance Methods -- */

	/* Stores the current version code and reports whether it differs from the stored one */
	private boolean analyzeVersionCode()
	{
		boolean versionCodeChanged = false;

		if (context != null)
		{
			int versionKey = UserDefaults.getInt("com.kooapp.app.versionkey");
			int versionCode = 0;

			try
			{
				versionCode = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0).versionCode;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}

			// A difference, or a stored value of -1, counts as a change, and the current code is
			// stored so the next launch compares against it. A failed package lookup leaves
			// versionCode at 0, which is stored and compared like any other value.
			if (versionKey == -1 || versionKey != versionCode)
			{
				UserDefaults.putInt("com.kooapp.app.versionkey", versionCode);
				versionCodeChanged = true;
			}
		}

		return versionCodeChanged;
	}

	private long calculateSecondsSinceSessionStart()
	{
		final long now = System.currentTimeMillis();
		// Integer division truncates, so 2,500 ms since start gives 2.
		return (now - sessionStartTime) / 1000;
	}

	private void deletePreviousLogs()
	{
		if (analyzeVersionCode())
		{
			// Removes the persisted queue file so that loadLogs does not restore reports from an
			// earlier app version.
			boolean success = context.deleteFile(CRASH_LOGGER_QUEUED_LOGS_FILENAME);
			DebugLog.d(TAG, "KaCrashLogger: Old logs deleted : " + success);
		}
	}

	private static String generateExceptionStackTraceString(Throwable e)
	{
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		e.printStackTrace(printWriter);
		return removeDuplicateStackTraceEntries(stringWriter.toString());
	}

	private String generateFormattedDate()
	{
		// Uses Locale.US so the output does not vary with the device locale; Z appends the numeric
		// zone offset, such as +0100.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
		return dateFormat.format(new Date());
	}

	private int generateLogId()
	{
		if (preferences != null && nextLogId >= 0)
		{
			// Pre-increment means a counter never stored before starts issuing ids at 1; the new
			// value is written back so ids keep rising across launches.
			nextLogId++;
			preferences.edit().putInt(PREFERENCE_NEXT_LOG_ID_KEY, nextLogId).apply();
			return nextLogId;
		}

		return 0;
	}

	private void handleUncaughtException(Thread thread, Throwable e)
	{
		/* Only the first crash is logged and forwarded */
		if (loggedCrashCount < MAX_LOGGED_CRASH_COUNT)
		{
			// The count is raised before logging, so any later crash, including one thrown while
			// logging or forwarding, skips this branch and is neither logged nor forwarded.
			loggedCrashCount++;
			// The report is queued and written to disk before the default handler runs.
			logCrash(e);
			/* Forward the crash to the default handler */
			defaultUncaughtExceptionHandler.uncaughtException(thread, e);
		}
	}

	private void loadLogs()
	{
		if (context == null)
		{
			/* We don't have a proper context set */
			Log.e(TAG, "Unable to setContext crash log data. context not set.");
		}
		else if (serializer == null)
		{
			Log.e(TAG, "Unable to setContext crash log data. serializer not set.");
		}
		else
		{
			/* Attempt to load our data*/
			Object obj = serializer.deserialize(context, CRASH_LOGGER_QUEUED_LOGS_FILENAME);
			// A missing file or an object of another type leaves queuedLogs as the empty list
			// created with the instance.
			if (obj != null && obj instanceof ArrayList)
			{
				/* Validate a preexisting entry - not required */
				ArrayList<String> entries = (ArrayList<String>) obj;
				// Only the first element's type is checked; an empty saved list is not adopted,
				// which leaves the queue empty anyway.
				if (entries.size() > 0 && entries.get(0) instanceof String)
				{
					this.queuedLogs = entries;
				}
			}
		}
	}

	private static String removeDuplicateStackTraceEntries(String stackTraceString)
	{
		// Splits on newline plus tab, which printStackTrace puts before each frame; LinkedHashSet
		// keeps the first occurrence of each piece in order and drops repeats, so "E\n\tat a\n\tat
		// a\n\tat b\n" becomes "E\n\tat a\n\tat b\n". Lines such as "Caused by" that follow a
		// plain newline stay joined to the piece before them.
		final LinkedHashSet<String> lines = new LinkedHashSet<>(
				Arrays.asList(stackTraceString.split("\n\t")));
		StringBuilder newTrace = new StringBuilder();

		boolean firstLine = true;
		Iterator<String> it = lines.iterator();

		while (it.hasNext())
		{
			String line = it.next();
			if (firstLine)
			{
				firstLine = false;
			}
			else
			{
				// The separator goes before every piece except the first, restoring the framing
				// the split removed.
				newTrace.append("\n\t");
			}
			newTrace.append(line);
		}

		return newTrace.toString();
	}

	private void logCrash(KaCrashLog data)
	{
		logCrash(data.toString());
	}

	private void logCrash(String data)
	{
		// Appending at the tail keeps send order equal to crash order; the whole queue is
		// rewritten to disk on each addition.
		queuedLogs.add(data);

		saveLogs();
	}

	private void logCrash(Throwable e)
	{
		KaCrashLog crashLog = new KaCrashLog();

		crashLog.appVersionName = appVersionName;
		crashLog.date = generateFormattedDate();
		crashLog.deviceId = Utilities.getAndroidId();
		crashLog.deviceModel = deviceModel;
		// Throwable.toString gives the class name plus message, used as the report's reason line.
		crashLog.errorDescription = e.toString();
		crashLog.logId = generateLogId();
		crashLog.stackTrace = generateExceptionStackTraceString(e);
		crashLog.systemName = SYSTEM_NAME;
		crashLog.systemVersion = systemVersion;
		crashLog.timeSinceSessionStart = calculateSecondsSinceSessionStart();

		logCrash(crashLog);
	}

	private void saveLogs()
	{
		if (context == null)
		{
			/* We don't have a proper context set */
			Log.e(TAG, "Unable to save crash log data. context not set.");
		}
		else if (serializer == null)
		{
			Log.e(TAG, "Unable to save crash log data. serializer not set.");
		}
		else
		{
			/* Attempt to save our data*/
			serializer
					.serialize(context, CRASH_LOGGER_QUEUED_LOGS_FILENAME, queuedLogs);
		}
	}

	private void setContext(Context context)
	{
		this.context = context;
		this.preferences = context
				.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		// Defaults to 0 when never stored, which makes the counter non-negative so generateLogId
		// starts issuing ids.
		this.nextLogId = preferences.getInt(PREFERENCE_NEXT_LOG_ID_KEY, 0);

		/* Init our package version name and other data */
		if (appPackageName == null || appVersionName == null)
		{
			PackageInfo packageInfo = null;

			try
			{
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.e(TAG, "KaCrashLogger: Name not found exception on context package", e);
			}

			if (appPackageName == null)
			{
				// A failed package lookup falls back to empty strings rather than null.
				appPackageName = packageInfo != null ? packageInfo.packageName : "";
			}

			if (appVersionName == null)
			{
				appVersionName = packageInfo != null ? packageInfo.versionName : "";

				// Marks the version name of debug builds with a "d" suffix
				if (Utilities.getInstance().isDebug())
				{
					appVersionName += "d";
				}
			}
		}

		/* Clean up any left over logs */
		deletePreviousLogs();
	}

}

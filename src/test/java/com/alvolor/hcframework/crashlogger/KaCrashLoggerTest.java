/*
 * Checks that KaCrashLogger, as the default uncaught-exception handler, queues crashes over
 * restarts and sends them to Unity one at a time. It also checks that repeated stack frames are
 * collapsed and that the queue is dropped when the app's version code changes.
 */
package com.alvolor.hcframework.crashlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alvolor.hcframework.UnityHost;

import java.util.List;

import org.junit.Test;

public class KaCrashLoggerTest extends UnityHost {
    private static final String SEND = "HCFrameworkReceiver.OnSendCrashLog: ";

    private static void crash(Throwable e) {
        // Calls the default handler the framework left installed, as the runtime would for an
        // uncaught exception, without ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
    }

    @Test
    public void queuesCrashesKeepsThemOverARestartAndSendsThemOneByOne() throws Exception {
        crash(new IllegalStateException("boom"));
        KaCrashLogger.addTestCrashLog("test crash");

        restartProcess();
        KaCrashLogger.sendQueuedLogs();
        List<String> messages = unityMessages();
        // Both logs are queued after the restart, but only the first is sent; the next waits for
        // onSendCrashLogFinished.
        assertEquals(1, messages.size());
        // The crash gets logId 1, and its fields follow as "key = value;" lines.
        assertTrue(messages.get(0), messages.get(0).startsWith(SEND + "logId = 1;"));
        assertTrue(messages.get(0).contains("\nreason = java.lang.IllegalStateException: boom;"));

        KaCrashLogger.onSendCrashLogFinished();
        assertEquals(SEND + "test crash", unityMessages().get(1));
        KaCrashLogger.onSendCrashLogFinished();

        restartProcess();
        KaCrashLogger.sendQueuedLogs();
        // Both finished logs have left the queue, so the next restart sends nothing and the count
        // stays 2.
        assertEquals(2, unityMessages().size());
    }

    @Test
    public void removesRepeatedStackFrames() {
        RuntimeException e = new RuntimeException("loop");
        StackTraceElement frame = new StackTraceElement("Game", "update", "Game.java", 10);
        StackTraceElement caller = new StackTraceElement("Game", "loop", "Game.java", 20);
        // Three identical top frames: the log shows update once, then loop.
        e.setStackTrace(new StackTraceElement[] {frame, frame, frame, caller});
        crash(e);

        KaCrashLogger.sendQueuedLogs();
        assertTrue(unityMessages().get(0).endsWith("stackTrace = \njava.lang.RuntimeException: loop"
                + "\n\tat Game.update(Game.java:10)\n\tat Game.loop(Game.java:20)\n;"));
    }

    @Test
    public void dropsTheQueueAfterAVersionChange() throws Exception {
        crash(new IllegalStateException("old version"));

        // With versionCode 2 before the restart, the logger finds a different version from the one
        // the crash was queued under.
        shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName()).versionCode = 2;
        restartProcess();
        KaCrashLogger.sendQueuedLogs();
        assertTrue(unityMessages().isEmpty());
    }
}

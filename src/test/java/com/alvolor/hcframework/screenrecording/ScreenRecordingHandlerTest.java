/*
 * Drives screen recording end to end under Robolectric. The test plays the system's part: it
 * starts and binds ScreenRecordingService, answers the capture prompt sent with request code 1,
 * and hands back a proxy MediaProjection through onActivityResult. ScreenRecordingHandler then
 * starts, stops, saves or deletes the video and reports to Unity whether the prompt was accepted.
 * Each test enables recording and calls startRecordingAndGrant before any stop, save or delete.
 */
package com.alvolor.hcframework.screenrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import com.alvolor.hcframework.HCFramework;
import com.alvolor.hcframework.UnityHost;
import com.alvolor.hcframework.utils.ShareUtils;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class ScreenRecordingHandlerTest extends UnityHost {
    /**
     * Held by both the helper and the tests, so the assertions can read the service's foreground
     * notification and whether it stopped itself.
     */
    private ServiceController<ScreenRecordingService> service;

    /** The system's part: it starts the service, binds it, and the user grants the capture prompt. */
    private void startRecordingAndGrant() {
        // startCommand(0, 1) delivers a start with no flags and start id 1.
        service = Robolectric.buildService(ScreenRecordingService.class).create().startCommand(0, 1);
        // Registering the binder lets the handler's bindService call connect to this very service
        // instance.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, ScreenRecordingService.class), service.get().onBind(null));

        ScreenRecordingHandler.getInstance().startRecording();
        // idle() runs the posted work so the prompt activity has started before it is read.
        idle();
        IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, prompt.requestCode);

        Binder token = new Binder();
        // The dynamic proxy answers every IMediaProjection call: asBinder returns the token,
        // boolean methods return true, int methods return 0, and everything else returns null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return method.getName().equals("asBinder") ? token : type == boolean.class ? true : type == int.class ? 0 : null;
                });
        // After attachInterface, a queryLocalInterface lookup on the token for this descriptor
        // returns the proxy. That lookup happens when the binder in the granted intent is turned
        // back into an IMediaProjection.
        token.attachInterface(projection, IMediaProjection.class.getName());
        Intent granted = new Intent();
        granted.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        HCFramework.onActivityResult(1, Activity.RESULT_OK, granted);
    }

    @Test
    public void recordsTheScreenAndSavesTheVideo() {
        HCFramework.enableScreenRecording(true);
        startRecordingAndGrant();
        assertEquals(List.of("HCFrameworkReceiver.OnScreenStartRecordingPromptEnabled: true"), unityMessages());
        assertTrue(ScreenRecordingHandler.getInstance().isRecording());
        assertEquals("screen_recording_channel", shadowOf(service.get()).getLastForegroundNotification().getChannelId());

        // The pause and resume pair runs while recording is active, before the explicit stop.
        HCFramework.onActivityPause();
        HCFramework.onActivityResume();
        ScreenRecordingHandler.getInstance().stopRecording();
        assertFalse(ScreenRecordingHandler.getInstance().isRecording());

        ScreenRecordingHandler.getInstance().saveRecording("clip.mp4");
        // Saving writes the file under the given name in the external files path and also makes
        // the service stop itself.
        assertTrue(new File(ShareUtils.getExternalFilesPath(), "clip.mp4").exists());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void deletesTheVideoOrEndsOnADeniedPrompt() {
        HCFramework.enableScreenRecording(true);
        startRecordingAndGrant();
        ScreenRecordingHandler.getInstance().stopRecording();
        ScreenRecordingHandler.getInstance().deleteCurrentVideo();
        // The check looks for .mp4 files left in the cache directory after the delete.
        assertEquals(0, activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".mp4")).length);

        ScreenRecordingHandler.getInstance().startRecording();
        idle();
        // A cancelled result with null data stands for the denied prompt. Its report sits at index
        // 1, after the grant's "true" at index 0.
        HCFramework.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("HCFrameworkReceiver.OnScreenStartRecordingPromptEnabled: false", unityMessages().get(1));
        // After a denial, canUseRecording reports false.
        assertFalse(ScreenRecordingHandler.getInstance().canUseRecording());
    }
}

/*
 * Records the screen into a temporary MPEG-4 file while running as a foreground service with a
 * low-importance notification. A client binds, takes the service from ScreenRecorderBinder and
 * hands the screen-capture result to onActivityResult. That method builds the projection and calls
 * shareScreen, which prepares a MediaRecorder and mirrors the screen into its surface through a
 * virtual display. The recording flag, recorder, display, projection and current file are shared
 * state. Pause and resume act only while recording; stopRecording releases the recorder, the
 * display and optionally the projection, and the file then waits for saveCurrentVideoFile or
 * deleteCurrentVideoFile.
 */
package com.alvolor.hcframework.screenrecording;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import com.alvolor.hcframework.notification.NotificationUtils;
import com.alvolor.hcframework.utils.PermissionHelper;
import com.alvolor.hcframework.utils.ShareUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Foreground service that records the screen of a granted media projection to an MPEG-4 file in
 * the cache directory, which ScreenRecordingHandler then saves or deletes. Only started on Android
 * 8.0+.
 */
public class ScreenRecordingService extends Service {
    private static final String TAG = "HCFramework";
    /**
     * Id of the foreground notification; startForeground requires it to be non-zero.
     */
    private static final int NOTIFICATION_ID = 7301;

    /**
     * Every bound client gets this binder, whose getService returns this very service so its
     * public methods are called directly.
     */
    private final IBinder binder = new ScreenRecorderBinder();
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private File videoFile;
    /**
     * True from a successful mediaRecorder.start() in shareScreen until the next stopRecording, so
     * pause, resume and stop are never called on a recorder that is not running.
     */
    private boolean recording = false;

    public class ScreenRecorderBinder extends Binder {
        public ScreenRecordingService getService() {
            return ScreenRecordingService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // createNotificationChannel leaves the ScreenRecording type out, so its channel is made here.
        NotificationUtils.ChannelType type = NotificationUtils.ChannelType.ScreenRecording;
        CharSequence channelName = NotificationUtils.getChannelName(type);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // IMPORTANCE_LOW keeps the ongoing notification quiet. Creating a channel whose id already
        // exists only updates it, so every start can run this.
        manager.createNotificationChannel(new NotificationChannel(NotificationUtils.getChannelId(type), channelName, NotificationManager.IMPORTANCE_LOW));

        Notification notification = NotificationUtils.getNotification(this, channelName.toString(), "", null, type);
        // Goes foreground before any capture begins, since capturing through a media projection
        // needs a running foreground service.
        startForeground(NOTIFICATION_ID, notification);
        // The system does not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public MediaProjectionManager getProjectionManager() {
        return projectionManager;
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public boolean isRecording() {
        return recording;
    }

    public void onActivityResult(int resultCode, Intent data) {
        // resultCode and data are the screen-capture consent result; recording starts straight
        // away.
        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        shareScreen();
    }

    public void shareScreen() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Without the permission, the audio source and the audio encoder are both skipped, because
        // an audio encoder cannot be set without a source.
        boolean withAudio = PermissionHelper.isAudioRecordingPermissionAllowed();
        try {
            // Every call makes a new file in the cache directory named screen_recording, a
            // generated part, then .mp4, and points videoFile at it.
            videoFile = File.createTempFile("screen_recording", ".mp4", getCacheDir());
            // MediaRecorder needs this order: sources, output format, then output file, size and
            // encoders, then prepare; a different order throws IllegalStateException.
            mediaRecorder = new MediaRecorder();
            if (withAudio) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
            // Same pixel size as the virtual display made below, so frames are not scaled.
            mediaRecorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (withAudio) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            // 8000000 bits per second is 8 Mbit/s, at 30 frames per second.
            mediaRecorder.setVideoEncodingBitRate(8000000);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "ScreenRecordingService: recorder not prepared! error=" + e.getMessage());
            // Releases the half-built recorder but keeps the projection (false) for another
            // shareScreen call.
            stopRecording(false);
            return;
        }

        // A projection must have a callback before it creates a display.
        mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
        // AUTO_MIRROR copies the device screen into the recorder's input surface, which exists
        // only after prepare.
        virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecording",
                metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
        mediaRecorder.start();
        // Set only after start returns, so the flag stays false if createVirtualDisplay or start
        // throws.
        recording = true;
    }

    public void pauseScreenRecording() {
        // MediaRecorder pause and resume are valid only while started, which the flag tracks.
        if (recording) {
            mediaRecorder.pause();
        }
    }

    public void resumeScreenRecording() {
        if (recording) {
            mediaRecorder.resume();
        }
    }

    /**
     * Keeps the file for saveCurrentVideoFile or deleteCurrentVideoFile.
     */
    public void stopRecording(boolean stopProjection) {
        if (recording) {
            // Cleared first, so the flag is false even when stop throws.
            recording = false;
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Thrown when the recorder stopped before any frame was written.
                Log.e(TAG, "ScreenRecordingService: stop failed! error=" + e.getMessage());
            }
        }
        // Runs whether or not recording was on, so a recorder that was prepared but never started
        // is released too.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        // false keeps the projection for the next shareScreen; endService passes true to end the
        // capture.
        if (stopProjection && mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    /**
     * Moves the file to the app's external files directory, where ShareUtils and VideoUtilities
     * reach it through the file provider.
     */
    public void saveCurrentVideoFile(Context context, String outputName) {
        // Returns when no file is held, as after an earlier save or delete.
        if (videoFile == null) {
            return;
        }
        try {
            // REPLACE_EXISTING overwrites a file with the same name in the external files
            // directory.
            Files.move(videoFile.toPath(), new File(ShareUtils.getExternalFilesPath(), outputName).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Log.e(TAG, "ScreenRecordingService: save failed! error=" + e.getMessage());
        }
        // Cleared whether or not the move succeeded; the next recording sets a new file.
        videoFile = null;
    }

    public void deleteCurrentVideoFile() {
        if (videoFile != null) {
            videoFile.delete();
            videoFile = null;
        }
    }

    public void endService() {
        // Stops the recorder, the display and the projection, then removes the notification and
        // ends the service.
        stopRecording(true);
        stopForeground(true);
        stopSelf();
    }
}

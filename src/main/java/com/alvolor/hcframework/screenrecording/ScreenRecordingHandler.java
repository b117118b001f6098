/*
 * Drives screen recording through one process-wide handler that owns a bound recording service.
 * initialize stores the context, which has to be an Activity because the connection casts it to
 * one to ask for capture consent. startRecording ends any earlier session, then starts and binds
 * the service. Once bound, sharing starts at once if the service already holds a media projection;
 * otherwise the consent screen opens and its result comes back through onActivityResult, which the
 * host activity has to forward. Pause, resume, stop, save and delete act only while bound, and
 * save and delete also end the session.
 */
package com.alvolor.hcframework.screenrecording;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.alvolor.hcframework.utils.PermissionHelper;
import com.alvolor.hcframework.utils.Utilities;
import com.safedk.android.utils.Logger;

public class ScreenRecordingHandler {
    private static final int PERMISSION_CODE = 1;

    private static final String BASE = "com.alvolor.hcframework.screenrecording.ScreenRecordingHandler";
    private static final String TAG = "HCFramework";
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    private static volatile ScreenRecordingHandler instance = null;

    private Context mContext;
    private ScreenRecordingService screenRecordingService;

    /**
     * True only from onServiceConnected until endRecordingService or an unexpected disconnect; it
     * gates every call into screenRecordingService.
     */
    private boolean mBound = false;

    private void bindToScreenRecordingServiceAndStartRecording() {
        if (mContext == null) return;

        Intent intent = new Intent(mContext, ScreenRecordingService.class);

        // Starting as well as binding means the service's life is not tied to the binding alone.
        // On Android 8.0 and later a foreground start obliges the service to call startForeground
        // shortly after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(intent);
        } else {
            mContext.startService(intent);
        }

        mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // Recording continues in onServiceConnected once the service is bound
    }

    /**
     * unbindService does not trigger onServiceDisconnected, which fires only when the connection
     * is lost unexpectedly, so mBound is cleared here by hand.
     */
    private void endRecordingService(){
        if (mBound){
            screenRecordingService.endService();
            mContext.unbindService(connection);
            mBound = false;
        }
    }

    public static ScreenRecordingHandler getInstance() {
        if (instance == null) {
            synchronized (ScreenRecordingHandler.class) {
                if (instance == null) {
                    instance = new ScreenRecordingHandler();
                }
            }
        }
        return instance;
    }

    public static boolean isDeviceCapableOfVideoRecording() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private void sendRecordingPermissionUnityMessage(boolean result) {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnScreenStartRecordingPromptEnabled", result ? "true" : "false");
    }

    /**
     * Throws if the singleton already exists, so no second instance can be made around
     * getInstance.
     */
    private ScreenRecordingHandler() {
        if (instance != null)
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");

        mContext = null;
    }

    /**
     * Starting needs only Android 8.0 or later and a stored context. Using also needs a bound
     * service, so canUseRecording stays false between startRecording and onServiceConnected.
     */
    public boolean canStartRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        return mContext != null;
    }

    public boolean canUseRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        return mContext != null && mBound;
    }

    public void deleteCurrentVideo() {
        if(!canUseRecording())
            return;

        // delete current video file
        screenRecordingService.deleteCurrentVideoFile();
        endRecordingService();
    }

    public void initialize(Context context){
        mContext = context;
    }

    public boolean isRecording() {
        if (!canUseRecording())
            return false;

        return screenRecordingService.isRecording();
    }

    /**
     * Denial tells Unity false and ends the service. On approval, Unity hears true and the service
     * gets the result data only if it is still bound.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PERMISSION_CODE) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            Log.e(TAG,"Screen Cast Permission Denied");
            sendRecordingPermissionUnityMessage(false);
            endRecordingService();
            return;
        }

        if(!mBound)
            return;

        sendRecordingPermissionUnityMessage(true);
        screenRecordingService.onActivityResult(resultCode, data);
    }

    public void onDestroy(){
        endRecordingService();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as from a cancelled request, counts as denied; only the first
        // result is read, so any further permissions in the same request are ignored.
        boolean isGranted = grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

        if (requestCode == PermissionHelper.REQUEST_NOTIFICATION) {
            PermissionHelper.notificationPermissionGranted(isGranted);
        } else if (requestCode == PermissionHelper.REQUEST_AUDIO_RECORD) {
            PermissionHelper.audioRecordingPermissionGranted(isGranted);
        } else if (requestCode == PermissionHelper.REQUEST_WRITE_STORAGE) {
            PermissionHelper.storagePermissionGranted(isGranted);
        }
    }

    public void pauseRecording() {
        if (!canUseRecording()) {
            return;
        }

        screenRecordingService.pauseScreenRecording();
    }

    protected ScreenRecordingHandler readResolve() {
        return getInstance();
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ScreenRecordingService.ScreenRecorderBinder binder = (ScreenRecordingService.ScreenRecorderBinder) iBinder;
            screenRecordingService = binder.getService();
            mBound = true;

            // A projection the service kept from an earlier consent lets sharing start without
            // asking the user again.
            if (screenRecordingService.getMediaProjection() != null) {
                screenRecordingService.shareScreen();
            } else {
                Activity activity = (Activity) mContext;
                MediaProjectionManager projectionManager = screenRecordingService.getProjectionManager();
                Intent captureIntent = projectionManager.createScreenCaptureIntent();

                startActivityForResult(
                        activity,
                        captureIntent,
                        PERMISSION_CODE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            screenRecordingService = null;
            mBound = false;
        }
    };

    public void resumeRecording() {
        if (!canUseRecording()) {
            return;
        }

        screenRecordingService.resumeScreenRecording();
    }

    /**
     * Ends the service after saving, so a later save or delete does nothing until the next
     * startRecording binds again.
     */
    public void saveRecording(String outputName) {
        if(!canUseRecording())
            return;

        screenRecordingService.saveCurrentVideoFile(mContext, outputName);
        endRecordingService();
    }

    public void startRecording() {
        if(!canStartRecording()) {
            return;
        }

        // end any previous recording service first
        endRecordingService();
        bindToScreenRecordingServiceAndStartRecording();
    }

    public void stopRecording() {
        if(!canUseRecording())
            return;

        screenRecordingService.stopRecording(true);
    }
}

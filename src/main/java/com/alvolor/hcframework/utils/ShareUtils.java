/*
 * Builds Android share sheets for an image or video file and reports each finished share back to a
 * Unity game object. shareImage and shareVideo turn the file path into a content URI through
 * FileProvider, wrap an ACTION_SEND intent in a chooser whose pick is broadcast to
 * ShareAppReceiver, and launch it with a request code. The hosting activity must forward its
 * result to onActivityResult, which picks the Unity callback by that code, sends the static
 * shareMethod with it and then clears it. The remaining methods resolve storage paths for the
 * files being shared.
 */
package com.alvolor.hcframework.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alvolor.hcframework.R;
import com.safedk.android.utils.Logger;

import java.io.File;

import org.json.JSONObject;

public class ShareUtils {
    /**
     * These request codes link the chooser launched by shareImage or shareVideo to the matching
     * branch of onActivityResult, so changing a value on one side only means Unity never gets its
     * callback.
     */
    private static final int SHARE_IMAGE_REQUEST_CODE = 783;
    private static final int SHARE_VIDEO_REQUEST_CODE = 784;
    /**
     * Shared mutable state that onActivityResult copies into the "Method" field and then resets to
     * empty; nothing in this class assigns it, so it holds whatever other code stored before the
     * result arrived.
     */
    public static String shareMethod = "";
    /**
     * Unity game object that receives the share-complete messages through
     * Utilities.UnitySendMessage.
     */
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

    // get app external storage directory, preferring secondary storage when present
    public static String getExternalFilesPath() {
        if (isExternalStorageWritable()) {
            Context context = Utilities.getInstance().getUnityActivity();

            // The array has one entry per storage volume, with index 0 as primary storage; an
            // entry can be null when its volume is unavailable, which is why a null second entry
            // falls back to the primary directory.
            File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
            File filesDir = null;
            if (externalFilesDirs.length > 1) {
                filesDir = externalFilesDirs[1];
            }
            if (filesDir == null) {
                filesDir = context.getExternalFilesDir(null);
            }
            return filesDir.getAbsolutePath();
        }
        // Returns null when storage is not mounted, so callers must handle a null path.
        return null;
    }

    // get internal path to save temporal screenshot
    public static String getInternalScreenshotDirectoryPath() {
        // The result is the share subfolder of the app cache directory, such as <cacheDir>/share,
        // created on first use.
        File shareCacheDir = new File(Utilities.getInstance().getUnityActivity().getCacheDir().toString() + File.separator + "share");

        if (!shareCacheDir.exists()) {
            shareCacheDir.mkdirs();
        }

        return shareCacheDir.getAbsolutePath();
    }

    // check if external storage is writable
    public static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; MEDIA_MOUNTED_READ_ONLY and every other state
        // return false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Request codes other than the two share codes are ignored and leave shareMethod untouched.
     * Completed is always true because the result code and data are not read, so a chooser the
     * user dismissed is reported the same way.
     */
    public static void onActivityResult(int requestCode, Intent data) {
        if (requestCode == SHARE_IMAGE_REQUEST_CODE) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("Method", shareMethod);
                obj.put("Completed", true);
            } catch (Exception e) {
                // JSONObject.put only throws for invalid keys or values, and the message is sent
                // afterwards with whatever fields were set.
                e.printStackTrace();
            }
            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnShareScreenComplete", obj.toString());
            shareMethod = "";
        } else if (requestCode == SHARE_VIDEO_REQUEST_CODE) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("Method", shareMethod);
                obj.put("Completed", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnShareVideoComplete", obj.toString());
            shareMethod = "";
        }
    }

    public static void startActivityForResult(Activity activity,
            Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void shareImage(String message, String subject, String filePath) {
        Activity context = Utilities.getInstance().getUnityActivity();

        File file = new File(filePath);
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured paths; nothing here catches it, so the exception reaches the caller.
        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        // subject must be non-null; an empty string means no subject extra is added.
        if (!subject.isEmpty()) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // The MIME type is fixed to image/png whatever the file's extension.
        shareIntent.setType("image/png");

        // Request code 0 with FLAG_UPDATE_CURRENT makes image and video shares reuse one
        // PendingIntent. It is mutable so the system can add the chosen component to the broadcast
        // when the user picks a target.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, ShareAppReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );

        // The chooser title is a string resource read through Utilities.getString, which relies on
        // the Unity activity.
        startActivityForResult(
                context,
                Intent.createChooser(
                        shareIntent,
                        Utilities.getInstance().getString(R.string.hcframework_share_utils_choose_app),
                        pendingIntent.getIntentSender()
                ),
                SHARE_IMAGE_REQUEST_CODE
        );
    }

    public static void shareVideo(String message, String subject, String filePath) {
        Activity context = Utilities.getInstance().getUnityActivity();

        File file = new File(filePath);
        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        if (!subject.isEmpty()) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType("video/*");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, ShareAppReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );

        startActivityForResult(
                context,
                Intent.createChooser(
                        shareIntent,
                        Utilities.getInstance().getString(R.string.hcframework_share_utils_choose_app),
                        pendingIntent.getIntentSender()
                ),
                SHARE_VIDEO_REQUEST_CODE
        );
    }
}

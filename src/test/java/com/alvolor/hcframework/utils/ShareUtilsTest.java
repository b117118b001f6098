/*
 * Tests sharing through the system chooser. shareImage and shareVideo start an ACTION_CHOOSER
 * activity with request codes 783 and 784. The chooser wraps a send intent whose stream is a
 * content URI from the app's file provider. The chosen app is learned through the chooser's result
 * IntentSender, and the outcome is reported to Unity once onActivityResult arrives for that code.
 * userPicks plays the user by installing a labelled package and firing that sender.
 */
package com.alvolor.hcframework.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.alvolor.hcframework.HCFramework;
import com.alvolor.hcframework.UnityHost;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class ShareUtilsTest extends UnityHost {
    /**
     * Takes the next activity started for a result and fails unless it is a chooser.
     */
    private IntentForResult chooser() {
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        return chooser;
    }

    /** Picks an installed app in the chooser, which tells the chooser's IntentSender, as Android does. */
    private void userPicks(IntentForResult chooser, String packageName, String label) throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        app.applicationInfo.nonLocalizedLabel = label;
        // The installed package's label becomes the "Method" in the report, so the package must
        // exist before the sender fires.
        shadowOf(application.getPackageManager()).installPackage(app);
        IntentSender sender = chooser.intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // The extra sent is EXTRA_CHOSEN_COMPONENT, which Android fills in when a user picks a
        // target.
        sender.sendIntent(application, 0,
                new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(packageName, packageName + ".Share")), null, null);
        idle();
    }

    @Test
    public void sharesAFileThroughTheChooserAndReportsTheAppPicked() throws Exception {
        File shot = new File(ShareUtils.getInternalScreenshotDirectoryPath(), "shot.png");
        shot.createNewFile();
        ShareUtils.shareImage("My best score!", "", shot.getPath());
        IntentForResult image = chooser();
        assertEquals(783, image.requestCode);
        Intent send = image.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        // A file in the internal screenshot directory maps to the provider's "share" path.
        assertEquals(Uri.parse("content://com.alvolor.hcframework.provider/share/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        userPicks(image, "com.chat.app", "Chat");
        // The result carries null data; the report takes the app name remembered from the sender.
        HCFramework.onActivityResult(783, Activity.RESULT_OK, null);

        File clip = new File(ShareUtils.getExternalFilesPath(), "clip.mp4");
        clip.createNewFile();
        ShareUtils.shareVideo("Watch this", "Replay", clip.getPath());
        IntentForResult video = chooser();
        assertEquals(784, video.requestCode);
        send = video.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Replay", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // A cancelled result still reports Completed true. Method is empty because no app was
        // picked for the video.
        HCFramework.onActivityResult(784, Activity.RESULT_CANCELED, null);

        assertEquals(List.of("HCFrameworkReceiver.OnShareScreenComplete: {\"Method\":\"Chat\",\"Completed\":true}",
                "HCFrameworkReceiver.OnShareVideoComplete: {\"Method\":\"\",\"Completed\":true}"), unityMessages());
    }
}

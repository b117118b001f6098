/*
 * Checks that the Utilities getters read device, locale, storage, network and package state
 * prepared through Robolectric shadows. It also checks that the Android ID and the advertising ID
 * stay fixed after their first read.
 */
package com.alvolor.hcframework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.StorageStatsManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;

import com.alvolor.hcframework.UnityHost;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

public class UtilitiesTest extends UnityHost {
    @Test
    public void readsValuesFromTheDevice() {
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", Utilities.getAndroidId());
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "changed");
        // The Android ID is kept after the first read, so changing the setting later does not
        // change the returned value.
        assertEquals("a1b2c3d4", Utilities.getAndroidId());

        String advertisingId = Utilities.getAdvertisingId();
        // Thirty-six characters is the length of a hyphenated UUID string. The second call must
        // return the same value.
        assertEquals(36, advertisingId.length());
        assertEquals(advertisingId, Utilities.getAdvertisingId());

        ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, 0, 0);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 2048, 2048);
        // ShadowStatFs uses 4096-byte blocks, so 2048 available blocks on the data directory give
        // 8388608 bytes, which is 8 MB.
        assertEquals(8, Utilities.getFreeSpaceMB(false));

        assertTrue(Utilities.getAppElapsedTime() < 60000);
        assertEquals("en", Utilities.getLanguageCode());
        assertEquals("United States", Utilities.getDisplayCountry());
        assertEquals("US", Utilities.getRegion());
        StorageVolume volume = new StorageVolumeBuilder("primary", Environment.getDataDirectory(), "Internal storage",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build();
        shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(volume);
        shadowOf(activity.getSystemService(StorageStatsManager.class))
                .setStorageDeviceFreeAndTotalBytes(UUID.fromString(volume.getUuid()), 1000000000L, 64000000000L);
        // 64000000000 total bytes shows as "64.00 GB", so sizes are divided by 1000 three times
        // and printed with two decimals. The full string is the failure message.
        assertTrue(Utilities.getDeviceSpace(), Utilities.getDeviceSpace().endsWith(",64.00 GB"));
        assertTrue(Utilities.getMemoryUsed() >= 0);
        assertTrue(Utilities.getRefreshRate() > 0);
        assertEquals("unknown", Utilities.getAndroidBrowser());
        // The app's own package counts as installed.
        assertTrue(Utilities.isPackageInstalled("com.alvolor.hcframework"));
        assertFalse(Utilities.isPackageInstalled("com.example.missing"));
        assertTrue(Utilities.getInstance().isNetworkConnected());
        assertFalse(Utilities.getInstance().isDebug());
    }
}

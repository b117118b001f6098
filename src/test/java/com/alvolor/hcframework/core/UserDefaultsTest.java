/*
 * Checks that UserDefaults stores values only after synchronize and keeps them over a restart. It
 * also checks defaults for missing keys, that bundles are stored at once with string values, and
 * that string sets are capped.
 */
package com.alvolor.hcframework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.alvolor.hcframework.UnityHost;

import java.util.Collections;

import org.junit.Test;

public class UserDefaultsTest extends UnityHost {
    @Test
    public void storesValuesOnSynchronizeAndReadsThemBackWithDefaults() throws Exception {
        UserDefaults.putString("name", "Ada");
        UserDefaults.putInt("level", 7);
        UserDefaults.putBoolean("sound", true);
        UserDefaults.putFloat("volume", 0.5f);
        // 1L << 40 is 1099511627776, beyond the int range, so a real long is stored and read back.
        UserDefaults.putLong("coins", 1L << 40);
        // Still false: puts are held until synchronize.
        assertFalse(UserDefaults.contains("name"));

        UserDefaults.synchronize();
        restartProcess();
        assertEquals("Ada", UserDefaults.getString("name"));
        assertEquals(7, UserDefaults.getInt("level"));
        assertTrue(UserDefaults.getBoolean("sound"));
        assertEquals(0.5f, UserDefaults.getFloat("volume"), 0f);
        assertEquals(1L << 40, UserDefaults.getLong("coins"));
        assertEquals("none", UserDefaults.getString("missing", "none"));
        // A missing int reads as 0 when no default is given.
        assertEquals(0, UserDefaults.getInt("missing"));

        UserDefaults.remove("name");
        UserDefaults.clear();
        UserDefaults.synchronize();
        // After remove, clear and synchronize, even the untouched level key is gone.
        assertFalse(UserDefaults.contains("level"));
    }

    @Test
    public void bundlesAreStoredAtOnceAsStrings() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt("hp", 5);
        bundle.putString("weapon", "sword");
        // Stored without synchronize; the restart below proves it was written.
        UserDefaults.putBundle("hero", bundle);

        restartProcess();
        Bundle read = UserDefaults.getBundle("hero");
        // The int 5 comes back as the string "5".
        assertEquals("5", read.getString("hp"));
        assertEquals("sword", read.getString("weapon"));
        assertNull(UserDefaults.getBundle("missing"));
    }

    @Test
    public void stringSetStopsGrowingAtItsMaxSize() {
        UserDefaults.addToStringSet("seen", "a", 1);
        UserDefaults.addToStringSet("seen", "b", 1);
        // With max size 1, the set keeps "a" and ignores "b" rather than replacing the older
        // entry.
        assertEquals(Collections.singleton("a"), UserDefaults.getStringSet("seen"));
    }
}

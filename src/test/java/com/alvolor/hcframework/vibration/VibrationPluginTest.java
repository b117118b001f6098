/*
 * Checks through reflection that VibrationPlugin's private vibrator field holds the same Vibrator
 * instance that the activity's system service returns.
 */
package com.alvolor.hcframework.vibration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.alvolor.hcframework.UnityHost;

import java.lang.reflect.Field;

import org.junit.Test;

public class VibrationPluginTest extends UnityHost {
    @Test
    public void onCreateActivityTakesTheDevicesVibrator() throws Exception {
        Field vibrator = VibrationPlugin.class.getDeclaredField("vibrator");
        // setAccessible lets the test read the private field, which has no getter here.
        vibrator.setAccessible(true);
        Object taken = vibrator.get(VibrationPlugin.getInstance());
        assertNotNull(taken);
        assertSame(activity.getSystemService(Context.VIBRATOR_SERVICE), taken);
    }
}

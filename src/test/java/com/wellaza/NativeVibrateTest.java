/*
 * Tests NativeVibrate's two vibration paths against the activity's shadow vibrator.
 */
package com.wellaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeVibrateTest {
    @Test
    public void vibratesOneShotWithAmplitudeOrPlainWithout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeVibrate.Instance().Init(activity);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        // A first argument of 1 takes the one-shot path with amplitude 128, and the shadow records
        // the 300 ms duration.
        NativeVibrate.Instance().StartVibrator(1, 300, 128);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        // An amplitude the one-shot effect would refuse: the plain path ignores it.
        NativeVibrate.Instance().StartVibrator(0, 120, 999);
        // 999 is outside the 1–255 amplitude range a one-shot effect accepts, yet with a first
        // argument of 0 the device still vibrates for 120 ms, because that path ignores the
        // amplitude.
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
    }
}

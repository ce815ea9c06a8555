package com.ixmeno.lib.wifi.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import com.ixmeno.wifi.LocalServerRule;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /** the application starts with every server call on the local server */
    @ClassRule
    public static LocalServerRule server = new LocalServerRule();

    private SplashScreenActivity start() {
        Intent intent = new Intent().setClassName("com.ixmeno.wifimapandreviews", SplashScreenActivity.class.getName());
        return Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
    }

    /** the overlay stays 5 s, ignores Back, then returns RESULT_OK to its caller */
    @Test
    public void returnsOkAfterFiveSeconds() {
        SplashScreenActivity splash = start();
        assertSame(splash, SplashScreenActivity.getSplash());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, splash.getRequestedOrientation());

        splash.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(splash.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
    }

    /** an ad callback may close it early with the same result */
    @Test
    public void finishActivityClosesEarly() {
        start();
        SplashScreenActivity.getSplash().finishActivity();
        assertTrue(SplashScreenActivity.getSplash().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(SplashScreenActivity.getSplash()).getResultCode());
    }
}

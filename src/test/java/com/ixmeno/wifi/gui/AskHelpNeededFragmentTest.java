package com.ixmeno.wifi.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.ixmeno.wifimapandreviews.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.ixmeno.wifi.LocalServerRule;

@RunWith(RobolectricTestRunner.class)
public class AskHelpNeededFragmentTest {

    /** the application starts with every server call on the local server */
    @ClassRule
    public static LocalServerRule server = new LocalServerRule();

    /** "show" opens the tutorial as help and closes the question */
    @Test
    public void showOpensTheTutorialAsHelp() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AskHelpNeededFragment dlg = AskHelpNeededFragment.newInstance();
        dlg.show(host.getSupportFragmentManager(), "help");
        shadowOf(Looper.getMainLooper()).idle();

        dlg.getView().findViewById(R.id.btn_show).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("help", started.getStringExtra("extra_tag"));
        assertNull(host.getSupportFragmentManager().findFragmentByTag("help"));
    }
}

package com.ixmeno.wifi.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.ixmeno.wifi.LocalServerRule;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.utils.SimpleDataCommon;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerActivityTest {

    /** the tutorial pictures are fetched through the one setting, never from the named host */
    @ClassRule
    public static LocalServerRule server = new LocalServerRule();

    private static DisclaimerActivity start(String tag) {
        Intent intent = new Intent().setClassName("com.ixmeno.wifimapandreviews", DisclaimerActivity.class.getName());
        if (tag != null) intent.putExtra("extra_tag", tag);
        DisclaimerActivity act = Robolectric.buildActivity(DisclaimerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    private static String pageText(DisclaimerActivity act, int page) {
        Fragment f = act.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        return ((TextView) f.getView().findViewById(R.id.tv_tutor)).getText().toString();
    }

    /** opened as help: page 1 reads Next and shows the server's picture (320x240, not the 64x48 placeholder),
     *  the pages go forward one by one, skip jumps to the disclaimer, OK closes with 777 */
    @Test
    public void helpWalksThePagesToTheDisclaimer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SimpleDataCommon.getInstance(ctx).setDisclaimerAgreed(true);
        SimpleDataCommon.getInstance(ctx).setDisclaimer(1L);

        DisclaimerActivity act = start("help");
        ViewPager pager = act.findViewById(R.id.pager);
        Button ok = act.findViewById(R.id.btn_ok);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Tutorial 1/12", act.getSupportActionBar().getTitle().toString());
        assertEquals(act.getString(R.string.tutorial_section_1), pageText(act, 0));
        assertEquals("Next", ok.getText().toString());
        ImageView pic = act.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(R.id.im_tutor);
        for (int i = 0; i < 200 && ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() != 320; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        Bitmap shown = ((BitmapDrawable) pic.getDrawable()).getBitmap();
        assertEquals("320x240", shown.getWidth() + "x" + shown.getHeight());

        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, ((ProgressBar) act.findViewById(R.id.pb)).getProgress());
        assertEquals("Tutorial 2/12", act.getSupportActionBar().getTitle().toString());
        assertEquals(act.getString(R.string.tutorial_next), ok.getText().toString());

        shadowOf(act).clickMenuItem(R.id.action_pass_tutorial);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, pager.getCurrentItem());
        assertEquals(act.getString(R.string.disclaimer_ok_shot), ok.getText().toString());
        assertEquals(act.getString(R.string.map_menu_disclaimer), act.getSupportActionBar().getTitle().toString());
        assertTrue(pageText(act, 11).startsWith(act.getString(R.string.disclaimer_header)));

        ok.performClick();
        assertTrue(act.isFinishing());
        assertEquals(777, shadowOf(act).getResultCode());
    }

    /** first start: opens on the disclaimer, agreeing stores it and returns RESULT_OK */
    @Test
    public void firstStartAgreesAndReturnsOk() {
        Context ctx = RuntimeEnvironment.getApplication();
        SimpleDataCommon.getInstance(ctx).setDisclaimerAgreed(false);
        SimpleDataCommon.getInstance(ctx).setDisclaimer(0L);

        DisclaimerActivity act = start(null);
        assertEquals(11, ((ViewPager) act.findViewById(R.id.pager)).getCurrentItem());

        ((Button) act.findViewById(R.id.btn_ok)).performClick();
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertTrue(SimpleDataCommon.getInstance(ctx).getDisclaimerAgreed());
        assertEquals(1L, SimpleDataCommon.getInstance(ctx).getDisclaimer());
    }
}

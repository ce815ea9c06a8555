package com.ixmeno.wifimapandreviews.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixmeno.wifi.LocalServerRule;
import com.ixmeno.wifimapandreviews.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The drawer's rate dialog: 4-5 stars go to the store page, 1-3 stars to a feedback mail. */
@RunWith(RobolectricTestRunner.class)
public class CreateRateDialogTest {
	@ClassRule
	public static LocalServerRule server = new LocalServerRule();

	private static Intent rate(MapsActivity maps, int stars) {
		maps.findViewById(R.id.btn_rate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		CreateRateDialog dialog = (CreateRateDialog) ShadowDialog.getLatestDialog();
		// "Not now" shows on the dialog's white
		assertNotEquals(Color.WHITE, ((TextView) dialog.findViewById(R.id.rate_dialog_btn_cancel)).getCurrentTextColor());
		((RatingBar) dialog.findViewById(R.id.rate_dialog_ratingbar)).setRating(stars);
		assertTrue(!dialog.isShowing());
		return shadowOf(maps).getNextStartedActivity();
	}

	@Test
	public void starsLeadToStoreOrMail() {
		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(maps).clearNextStartedActivities();

		Intent store = rate(maps, 5);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + maps.getPackageName(), store.getDataString());

		Intent mail = rate(maps, 2);
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent sendTo = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
		assertEquals("mailto", sendTo.getData().getScheme());
	}
}

package com.ixmeno.lib.exchange.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.ixmeno.lib.exchange.SettingsCommon;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.wifi.LocalServerRule;
import com.ixmeno.wifimapandreviews.ui.DialogInviteFragment;
import com.ixmeno.wifimapandreviews.ui.DialogNoAdsFragment;
import com.ixmeno.wifimapandreviews.ui.MapsActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The VIP day counter as the map screen runs it: one day off per day of use (the circus), the
 * invite dialog before VIP, the no-ads dialog on reaching VIP, no interstitial for a VIP user,
 * and the reminder notification that opens the portal.
 */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyTest {
	@ClassRule
	public static LocalServerRule server = new LocalServerRule();

	private static MapsActivity openMaps() {
		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return maps;
	}

	/** As if the last counted day was yesterday and nDaysLeft days were left. */
	private static void yesterday(Context c, int nDaysLeft) {
		c.getSharedPreferences("loyalty", Context.MODE_PRIVATE).edit().putInt("days_left", nDaysLeft)
				.putLong("last_day", Dates.dayStart(Dates.getTimeNow()) - 86400000L).commit();
		LoyaltyManager.getInstance(c).refresh();
	}

	@Test
	public void counterDialogsAndVip() {
		Application app = RuntimeEnvironment.getApplication();
		MapsActivity maps = openMaps();
		LoyaltyManager lm = LoyaltyManager.getInstance(app);
		assertEquals("the first day of use counts", LoyaltyManager.DAYS_TO_VIP - 1, lm.getCounterDaysLeft());
		assertFalse(lm.isVIP());

		maps.onLoyaltyShow(null);   // what a tap on the menu item leads to
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(maps.getSupportFragmentManager().findFragmentByTag("loyalty") instanceof DialogInviteFragment);

		// the same day counts once only
		lm.checkIsCircus(maps);
		assertEquals(LoyaltyManager.DAYS_TO_VIP - 1, lm.getCounterDaysLeft());

		// the last day of the counter makes the user VIP
		yesterday(app, 1);
		lm.checkIsCircus(maps);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lm.isVIP());
		assertTrue(maps.getSupportFragmentManager().findFragmentByTag("vip") instanceof DialogNoAdsFragment);
		assertFalse(SettingsCommon.bNoAdvPurchased);

		// a VIP user gets no interstitial
		MaxInterstitialAd.setFillForTest(true);
		try {
			int shown = MaxInterstitialAd.getShownCount();
			openMaps();
			assertEquals(shown, MaxInterstitialAd.getShownCount());
		} finally {
			MaxInterstitialAd.setFillForTest(false);
		}
	}

	@Test
	public void reminderOpensThePortal() {
		Application app = RuntimeEnvironment.getApplication();
		yesterday(app, 3);
		new LoyaltyManager.ReminderReceiver().onReceive(app, new Intent());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("com.ixmeno.loyalty.notif.clicked", opens.getAction());
		assertEquals(SettingsCommon.oPortalClass.getName(), opens.getComponent().getClassName());
		assertNotNull(opens.getStringExtra("type"));
	}

	/** The menu view takes its size from the height it is given (not from the raw measure spec). */
	@Test
	public void menuViewMeasuresFromTheGivenHeight() {
		LoyaltyMenuView view = new LoyaltyMenuView(RuntimeEnvironment.getApplication());
		view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.AT_MOST));
		assertEquals(120, view.getMeasuredHeight());
		// one icon square of the height less the vertical margins (10), plus the horizontal ones (8)
		assertEquals(120 - 2 * 10 + 2 * 8, view.getMeasuredWidth());
	}
}

package com.ixmeno.wifimapandreviews.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.applovin.mediation.ads.MaxInterstitialAd;

import com.ixmeno.lib.exchange.SettingsCommon;
import com.ixmeno.wifi.LocalServerRule;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.ui.MapsActivity;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Buying no-ads and the offline subscription from the map screen, answered by the billing
 * stand-in: unpaid by default, paid only when this test says so.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	@ClassRule
	public static LocalServerRule server = new LocalServerRule();

	@After
	public void unpaid() {
		IabHelper.setPaidForTest(false);
	}

	/** Runs the purchase screen MapsActivity started and hands its result back to MapsActivity. */
	private static int runPurchase(MapsActivity maps) {
		ShadowActivity.IntentForResult started = shadowOf(maps).getNextStartedActivityForResult();
		Class<? extends Activity> screen = started.intent.getComponent().getClassName().endsWith("PurchaseNoAdvActivity")
				? PurchaseNoAdvActivity.class : PurchaseSubscriptionActivity.class;
		ActivityController<? extends Activity> purchase = Robolectric.buildActivity(screen, started.intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(purchase.get().isFinishing());
		int result = shadowOf(purchase.get()).getResultCode();
		shadowOf(maps).receiveResult(started.intent, result, null);
		return result;
	}

	private static MapsActivity openMaps() {
		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return maps;
	}

	@Test
	public void buyingEndsUnpaidAndChangesNothing() {
		MapsActivity maps = openMaps();

		maps.onPurchaseAsk();
		assertEquals(Activity.RESULT_CANCELED, runPurchase(maps));

		// drawer "no ads" -> the subscription offer -> subscribe
		maps.findViewById(R.id.btn_adblock).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment offer = (DialogFragment) maps.getSupportFragmentManager().findFragmentByTag("subscribe");
		offer.requireView().findViewById(R.id.btn_subscribe).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_CANCELED, runPurchase(maps));

		assertNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("valer", null));
		assertNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("valer_sub", null));
		assertFalse(SettingsCommon.bNoAdvPurchased);
		assertFalse(SettingsCommon.bSubscrPurchased);
		assertTrue(maps.canLoyaltyShow() && !maps.isPurchased());
	}

	@Test
	public void paidAnswerSetsTheFlagAndRemovesAds() {
		MaxInterstitialAd.setFillForTest(true);
		try {
			int shown = MaxInterstitialAd.getShownCount();
			MapsActivity maps = openMaps();
			assertEquals("an unpaid user gets the interstitial", shown + 1, MaxInterstitialAd.getShownCount());

			IabHelper.setPaidForTest(true);
			maps.onPurchaseAsk();
			assertEquals(Activity.RESULT_OK, runPurchase(maps));

			assertEquals("T42cGV9hNtOLomr", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("valer", null));
			assertTrue(SettingsCommon.bNoAdvPurchased);
			assertTrue(maps.isPurchased());

			// a new map screen shows no interstitial and no ad-block offer in the drawer
			MapsActivity again = openMaps();
			assertEquals(shown + 1, MaxInterstitialAd.getShownCount());
			assertEquals(View.GONE, again.findViewById(R.id.btn_adblock).getVisibility());
			again.finish();

			// the subscription is bought the same way and sets its own flag
			MapsActivity.sendLocalNotificationStartSubscription();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Activity.RESULT_OK, runPurchase(maps));
			assertEquals("T42cGV9hNtOLomr", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("valer_sub", null));
			assertTrue(SettingsCommon.bSubscrPurchased);
		} finally {
			MaxInterstitialAd.setFillForTest(false);
		}
	}
}

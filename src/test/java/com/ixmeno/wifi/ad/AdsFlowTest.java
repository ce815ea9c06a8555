package com.ixmeno.wifi.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.ixmeno.wifi.LocalServerRule;
import com.ixmeno.wifimapandreviews.ui.MapsActivity;
import com.utils.internal.GDPR;
import com.utils.internal.GDPRConsent;
import com.utils.internal.R;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/**
 * The ad start of the map screen for an unpaid user in the EEA: the GDPR consent dialog first,
 * then the AppLovin interstitial, all through the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsFlowTest {
	@ClassRule
	public static LocalServerRule server = new LocalServerRule();

	private final Locale locale = Locale.getDefault();

	@After
	public void restore() {
		Locale.setDefault(locale);
		MaxInterstitialAd.setFillForTest(false);
	}

	@Test
	public void consentThenInterstitial() {
		Locale.setDefault(Locale.GERMANY);
		MaxInterstitialAd.setFillForTest(true);
		int shown = MaxInterstitialAd.getShownCount();

		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		Dialog consent = ShadowDialog.getLatestDialog();
		assertNotNull(consent.findViewById(R.id.btAgree));
		assertEquals("no ad before the consent", shown, MaxInterstitialAd.getShownCount());

		consent.findViewById(R.id.btAgree).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GDPRConsent.PERSONAL_CONSENT, GDPR.getInstance().getConsentState().getConsent());
		assertEquals(shown + 1, MaxInterstitialAd.getShownCount());
		maps.finish();
	}
}

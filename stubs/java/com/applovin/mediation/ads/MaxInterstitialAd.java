// Stand-in for the AppLovin MAX interstitial. No ad network is reachable here, so a load ends
// with "no fill"; only a test's own call to setFillForTest(true) makes loads succeed. Showing a
// loaded ad reports it displayed and, as it has no content to look at, hidden again.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd
{
	private static volatile boolean fillForTest = false;
	private static volatile int shownCount = 0;

	private final String adUnitId;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MaxAdListener listener;
	private MaxAd loaded;

	/** Test hook: true makes loads succeed. */
	public static void setFillForTest(boolean fill)
	{
		fillForTest = fill;
	}

	/** How many interstitials were displayed in this process. */
	public static int getShownCount()
	{
		return shownCount;
	}

	public MaxInterstitialAd(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void setListener(MaxAdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd()
	{
		final boolean fill = fillForTest;
		handler.post(() -> {
			if (fill)
			{
				loaded = new MaxAd(adUnitId);
				if (listener != null)
					listener.onAdLoaded(loaded);
			} else if (listener != null)
				listener.onAdLoadFailed(adUnitId, new MaxError(MaxError.NO_FILL, "No Fill"));
		});
	}

	public boolean isReady()
	{
		return loaded != null;
	}

	public void showAd(Activity activity)
	{
		final MaxAd ad = loaded;
		if (ad == null || activity == null || activity.isFinishing())
		{
			if (listener != null)
				listener.onAdDisplayFailed(ad == null ? new MaxAd(adUnitId) : ad, new MaxError(-23, "Ad not ready"));
			return;
		}
		loaded = null;
		shownCount++;
		if (listener != null)
		{
			listener.onAdDisplayed(ad);
			handler.post(() -> listener.onAdHidden(ad));
		}
	}
}

// Stand-in for the maker's in-house ad SDK entry point (com.ixmeno.ads.IxmenoAds), as
// lib/ads/AdsHelper uses it. There is no ad server here: banners and interstitials load nothing
// and report "failed to load". Which interstitials are enabled comes from the app's own
// com.ixmeno.lib.ads.IxmenoAds flavour settings.
package com.ixmeno.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixmeno.ads.common.IIxmenoAdsListener;
import com.ixmeno.ads.common.IIxmenoIntAdsListener;
import com.ixmeno.ads.lib.IxmenoAdLayout;
import com.ixmeno.ads.lib.IxmenoIntAd;

public class IxmenoAds
{
	public interface InitCompleteListener
	{
		void onComplete();
	}

	public static void init(Activity activity, InitCompleteListener listener)
	{
		new Handler(Looper.getMainLooper()).post(listener::onComplete);
	}

	public static IxmenoAdLayout getBanner(Activity activity, IIxmenoAdsListener listener)
	{
		return new IxmenoAdLayout(activity, listener);
	}

	public static IxmenoIntAd getInterstitialBigWiFi(Activity activity, IIxmenoIntAdsListener listener, boolean forced)
	{
		return new IxmenoIntAd(activity, listener);
	}

	public static boolean getIsOnlineIntEnabled_AtStart()
	{
		return com.ixmeno.lib.ads.IxmenoAds.getIsOnlineIntEnabled_AtStart();
	}

	public static boolean getIsOfflineIntEnabled_AtStart()
	{
		return com.ixmeno.lib.ads.IxmenoAds.getIsOfflineIntEnabled_AtStart();
	}

	public static boolean getIsOnlineIntEnabled_AtFinish()
	{
		return com.ixmeno.lib.ads.IxmenoAds.getIsOnlineIntEnabled_AtFinish();
	}

	public static boolean getIsOnlineIntEnabled_AtTrans()
	{
		return com.ixmeno.lib.ads.IxmenoAds.getIsOnlineIntEnabled_AtTrans();
	}

	public static boolean getIsOfflineIntEnabled_AtTrans()
	{
		return com.ixmeno.lib.ads.IxmenoAds.getIsOfflineIntEnabled_AtTrans();
	}
}

// Stand-in for the in-house ad SDK's interstitial listener.
package com.ixmeno.ads.common;

public interface IIxmenoIntAdsListener
{
	void onAdOpened();
	void onAdLoaded();
	void onAdFailedToLoad();
	void onAdClosed();
	void onAdClicked();
}

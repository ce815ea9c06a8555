// Stand-in for the in-house ad SDK's banner listener.
package com.ixmeno.ads.common;

public interface IIxmenoAdsListener
{
	void onAdLoaded();
	void onAdFailedToLoad();
	void onAdClicked();
}

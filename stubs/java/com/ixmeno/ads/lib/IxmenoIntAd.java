// Stand-in for the in-house ad SDK's interstitial. With no ad server a load reports
// onAdFailedToLoad, so it is never loaded and show() shows nothing.
package com.ixmeno.ads.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixmeno.ads.common.IIxmenoIntAdsListener;
import com.ixmeno.lib.adv.AdvancedAd;
import com.ixmeno.lib.adv.common.ConnectivityUnit;

public class IxmenoIntAd
{
	private final Activity activity;
	private final IIxmenoIntAdsListener listener;
	private AdvancedAd.AdConnState nMode = AdvancedAd.AdConnState.OFFLINE;
	private boolean loaded = false;

	public IxmenoIntAd(Activity activity, IIxmenoIntAdsListener listener)
	{
		this.activity = activity;
		this.listener = listener;
	}

	public void load()
	{
		nMode = ConnectivityUnit.hasConnected(activity) ? AdvancedAd.AdConnState.ONLINE : AdvancedAd.AdConnState.OFFLINE;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null)
				listener.onAdFailedToLoad();
		});
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void show()
	{
		if (!loaded || listener == null)
			return;
		loaded = false;
		listener.onAdOpened();
		listener.onAdClosed();
	}

	public AdvancedAd.AdConnState getNMode()
	{
		return nMode;
	}
}

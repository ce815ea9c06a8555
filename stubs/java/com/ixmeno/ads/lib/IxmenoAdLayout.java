// Stand-in for the in-house ad SDK's banner view. With no ad server a load reports
// onAdFailedToLoad and the view stays empty.
package com.ixmeno.ads.lib;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixmeno.ads.common.IIxmenoAdsListener;

public class IxmenoAdLayout extends FrameLayout
{
	private final IIxmenoAdsListener listener;
	private boolean paused = false;

	public IxmenoAdLayout(Activity activity, IIxmenoAdsListener listener)
	{
		super(activity);
		this.listener = listener;
	}

	public void load()
	{
		post(() -> {
			if (!paused && listener != null)
				listener.onAdFailedToLoad();
		});
	}

	public void remove()
	{
		if (getParent() instanceof ViewGroup)
			((ViewGroup) getParent()).removeView(this);
	}

	public void onStop()
	{
		paused = true;
	}

	public void onPause()
	{
		paused = true;
	}

	public void onResume()
	{
		paused = false;
	}
}

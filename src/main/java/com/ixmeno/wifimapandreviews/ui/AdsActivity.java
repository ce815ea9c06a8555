package com.ixmeno.wifimapandreviews.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixmeno.lib.exchange.SettingsCommon;
import com.ixmeno.lib.exchange.loyalty.LoyaltyManager;
import com.ixmeno.wifi.ad.AdManagerWithAppLovinMediation;
import com.ixmeno.wifi.ad.gdpr.GDPRIniter;

/**
 * Base of the screens that carry an interstitial. For a user who has bought neither no-ads nor the
 * subscription and is not VIP, the first creation checks the GDPR consent (asking for it when
 * needed) and then lets the mediation load and show one interstitial as soon as it arrives, so
 * no navigation waits for it (isAdWaiting stays false unless a subclass waits for an ad). The
 * on* hooks are for subclasses that report ad events.
 */
public abstract class AdsActivity extends AppCompatActivity
{
	protected boolean isAdWaiting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null && showsAds())
		{
			GDPRIniter gdprIniter = new GDPRIniter(this, new AdManagerWithAppLovinMediation(this));
			gdprIniter.initialize();
			onAdRequested();
			gdprIniter.checkAndShowGDPR();
		}
	}

	/** Ads only for a user who has not paid and is not VIP. */
	protected boolean showsAds()
	{
		return !SettingsCommon.bNoAdvPurchased && !SettingsCommon.bSubscrPurchased
				&& !LoyaltyManager.getInstance(getApplicationContext()).isVIP();
	}

	protected void onAdFailedToLoad(int errorCode)
	{
		isAdWaiting = false;
	}

	protected void onAdRequested()
	{
	}

	/** Returns true when the closed ad was the one awaited. */
	protected boolean onAdClosed()
	{
		boolean bWaited = isAdWaiting;
		isAdWaiting = false;
		return bWaited;
	}

	protected void onAdOpened()
	{
	}

	protected void onAdClicked()
	{
	}

	protected boolean isAdWaited()
	{
		return isAdWaiting;
	}
}

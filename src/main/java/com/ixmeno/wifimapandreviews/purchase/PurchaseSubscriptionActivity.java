package com.ixmeno.wifimapandreviews.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifimapandreviews.R;

/**
 * Buys the offline subscription (subsc_offline_vip), like PurchaseNoAdvActivity does for no-ads.
 * The result is RESULT_OK only when the subscription is already owned or has just been bought;
 * any failure or cancel finishes with RESULT_CANCELED.
 */
public class PurchaseSubscriptionActivity extends FragmentActivity implements CheckerSubscr.CheckerListener
{
	private CheckerSubscr mChecker;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase);

		mChecker = new CheckerSubscr(this);
		mChecker.setListener(this);
		findViewById(R.id.btn_pay).setOnClickListener(v -> onBuyButtonClicked());
		setWaitScreen(true);
		mChecker.check();
	}

	// Listener that's called when the purchase flow finishes
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = (result, purchase) -> {
		Log.d("Subscription purchase finished: " + result + ", purchase: " + purchase);

		if (result.isFailure() || purchase == null || !mChecker.verifyDeveloperPayload(purchase)
				|| !CheckerSubscr.SKU_SUBSCR.equals(purchase.getSku()))
		{
			complain("Error purchasing subscription: " + result);
			return;
		}
		IxmenoSubscriptionManager.subscriptionPurchase = purchase;
		done();
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass on the activity result to the helper for handling
		if (!mChecker.getmHelper().handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
			finish();
		}
	}

	public void onBuyButtonClicked()
	{
		setWaitScreen(true);
		try
		{
			mChecker.getmHelper().launchSubscriptionPurchaseFlow(this, CheckerSubscr.SKU_SUBSCR, CheckerSubscr.RC_REQUEST,
					mPurchaseFinishedListener, mChecker.getsPayload());
		} catch (Exception e)
		{
			e.printStackTrace();
			complain("Can't start the purchase flow: " + e);
		}
	}

	@Override
	public void onFailInit()
	{
		complain("Problem setting up in-app billing");
	}

	@Override
	public void onFailInventory()
	{
		complain("Failed to query inventory");
	}

	@Override
	public void onSuccessInventory(SkuDetails mDetails)
	{
		IxmenoSubscriptionManager.subscriptionDetails = mDetails;
	}

	@Override
	public void onHavePurchase(Purchase mPurchase)
	{
		IxmenoSubscriptionManager.subscriptionPurchase = mPurchase;
		done();
	}

	@Override
	public void onNoPurchase()
	{
		onBuyButtonClicked();
	}

	private void done()
	{
		setResult(RESULT_OK);
		Toast.makeText(this, getString(R.string.offline_subscribed), Toast.LENGTH_LONG).show();
		finish();
	}

	private void complain(String message)
	{
		Log.e("**** SUBSCRIPTION Error: " + message);
		finish();
	}

	private void setWaitScreen(boolean set)
	{
		findViewById(R.id.screen_main).setVisibility(set ? View.GONE : View.VISIBLE);
		findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
	}
}

// Stand-in for the Play in-app billing v3 helper (IabHelper), the billing service client the
// purchase code talks to. There is no billing service here: setup succeeds, the inventory holds
// no purchase and every purchase flow ends cancelled by the user (unpaid). Only a test's own
// call to setPaidForTest(true) makes purchase flows succeed; what is bought then stays owned
// for the life of the process, like an account on the store.
package com.ixmeno.wifimapandreviews.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_DISPOSED = -1011;

	private static boolean paidForTest = false;
	private static final Map<String, Purchase> owned = new LinkedHashMap<>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed = false;

	/** Test hook: true makes purchase flows end bought; false also forgets what was bought. */
	public static synchronized void setPaidForTest(boolean paid)
	{
		paidForTest = paid;
		if (!paid)
			owned.clear();
	}

	public IabHelper(Context context, String base64PublicKey)
	{
	}

	public void enableDebugLogging(boolean enable)
	{
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		post(() -> listener.onIabSetupFinished(disposed
				? new IabResult(IABHELPER_DISPOSED, "IAB helper is disposed.")
				: new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		final Inventory inventory = new Inventory();
		synchronized (IabHelper.class)
		{
			for (Purchase purchase : owned.values())
				inventory.add(purchase, new SkuDetails(purchase.getSku(), "1"));
		}
		post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		final Purchase purchase;
		synchronized (IabHelper.class)
		{
			purchase = paidForTest && !disposed ? new Purchase(sku, extraData, UUID.randomUUID().toString()) : null;
			if (purchase != null)
				owned.put(sku, purchase);
		}
		if (purchase != null)
		{
			post(() -> listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase));
		}
		else
			post(() -> listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null));
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		launchPurchaseFlow(act, sku, requestCode, listener, extraData);
	}

	/** No store screen is ever started, so there is no result of ours to consume. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void dispose()
	{
		disposed = true;
	}

	private void post(Runnable r)
	{
		handler.post(r);
	}

	public static class IabAsyncInProgressException extends RuntimeException
	{
		public IabAsyncInProgressException(String message)
		{
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
}

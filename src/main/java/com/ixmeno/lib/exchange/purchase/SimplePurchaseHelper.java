/*
 * Runs a one-product in-app billing flow on an IabHelper built from the subclass's public key.
 * checkAndPurchase stores the receiver and starts setup. Setup success leads to an inventory
 * query. The query result reports the product's details, then reports a restore for an existing
 * purchase or opens the purchase flow, whose listener reports success or failure. The receiver and
 * helper fields are shared by these asynchronous listeners, so checkAndPurchase must run before
 * any of them fires. destroy releases the helper and the activity afterwards.
 */
package com.ixmeno.lib.exchange.purchase;

import android.app.Activity;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifimapandreviews.purchase.*;

public abstract class SimplePurchaseHelper
{
    /**
     * Host activity for IabHelper and the purchase screen; destroy clears it, so the helper cannot
     * be restarted after destroy.
     */
    protected Activity oActivity;
    /**
     * Set on each checkAndPurchase call and read by every listener below, so a second call
     * redirects pending callbacks to the new receiver.
     */
    private IResultReceiver oReceiver;
    /**
     * Created anew by each checkAndPurchase and released in destroy; the inventory listener reuses
     * it to launch the purchase flow.
     */
    private IabHelper mHelper;

    public SimplePurchaseHelper(Activity oActivityValue) {
        oActivity = oActivityValue;
    }

    public interface IResultReceiver {
        public void onGotDetails(SimplePurchaseHelper oHelper, SkuDetails oDet);
        public void onSuccessRestore(SimplePurchaseHelper oHelper, Purchase oPurch);
        public void onSuccessPurchase(SimplePurchaseHelper oHelper, Purchase oPurch);
        public void onFailPurchase(SimplePurchaseHelper oHelper, Purchase oPurch);
        public void onFailInit(SimplePurchaseHelper oHelper);
    }

    /**
     * Subclasses supply the key, the product id and the activity request code; getSKU is read
     * several times per flow, so it should return the same value each time.
     */
    protected abstract String getPublicKey();
    protected abstract String getSKU();
    protected abstract int getRequestCode();

    public void checkAndPurchase(final IResultReceiver oReceiverValue)
    {
        oReceiver = oReceiverValue;

        String base64EncodedPublicKey = getPublicKey();

        // A fresh helper per call replaces any earlier one without disposing it here.
        mHelper = new IabHelper(oActivity, base64EncodedPublicKey);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result)
            {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d("Problem setting up In-app Billing: " + result);
                    // A setup failure and an inventory query failure both reach the receiver as
                    // onFailInit.
                    oReceiver.onFailInit(SimplePurchaseHelper.this);
                    return;
                }

                try {
                    // The query result arrives in mQueryFinishedListener, which drives the rest of
                    // the flow.
                    mHelper.queryInventoryAsync(mQueryFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }

            }
        });
    }


    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            if (result.isFailure()) {
                oReceiver.onFailInit(SimplePurchaseHelper.this);
                return;
            }

            // Details are reported before ownership is checked, so onGotDetails precedes both
            // restore and purchase callbacks.
            SkuDetails sku = inventory.getSkuDetails(getSKU());
            oReceiver.onGotDetails(SimplePurchaseHelper.this, sku);

            Purchase oPurchase = inventory.getPurchase(getSKU());
            // Only a purchase whose state equals 0 counts as already owned and skips the purchase
            // screen; a missing purchase or any other state starts a new purchase.
            if ((oPurchase != null) && (oPurchase.getPurchaseState() == 0)) {
                oReceiver.onSuccessRestore(SimplePurchaseHelper.this, oPurchase);
            }
            else {
                try {
                    // The outcome comes back in mPurchaseFinishedListener under the subclass's
                    // request code.
                    mHelper.launchPurchaseFlow(oActivity, getSKU(),
                            getRequestCode(), mPurchaseFinishedListener, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (result.isFailure()) {
                Log.d("Error purchasing: " + result);
                // On failure the purchase object is passed through as received from the helper, so
                // the receiver should allow for null.
                oReceiver.onFailPurchase(SimplePurchaseHelper.this, purchase);
                return;
            }
            oReceiver.onSuccessPurchase(SimplePurchaseHelper.this, purchase);
        }
    };

    public void destroy()
    {
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        // Fields are cleared even when dispose throws, so a later destroy call does nothing.
        mHelper = null;
        oActivity = null;
    }
}

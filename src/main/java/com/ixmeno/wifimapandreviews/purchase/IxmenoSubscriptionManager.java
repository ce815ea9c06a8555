/*
 * Starts a subscription check and keeps its outcome in static fields for the rest of the app. The
 * fields stay null until the asynchronous callbacks run. Failures only log, leaving any earlier
 * values in place.
 */
package com.ixmeno.wifimapandreviews.purchase;

import android.content.Context;

import com.ixmeno.lib.exchange.common.Log;

public class IxmenoSubscriptionManager {

    public static SkuDetails subscriptionDetails = null;
    public static Purchase subscriptionPurchase = null;

    public static void checkSubscription(Context context){

        CheckerSubscr mSubscrChecker = new CheckerSubscr(context);
        mSubscrChecker.setListener(new CheckerSubscr.CheckerListener() {
            @Override
            public void onFailInit() {
                Log.d("CAN'T INIT PURCHASING LIBRARY");
            }

            @Override
            public void onFailInventory() {
                Log.d("CAN'T GET INVENTORY");
            }

            @Override
            public void onSuccessInventory(SkuDetails mDetails) {
                subscriptionDetails = mDetails;
            }

            @Override
            public void onHavePurchase(Purchase mPurchase) {
                subscriptionPurchase = mPurchase;
            }

            @Override
            public void onNoPurchase() {
                // Clears a purchase kept from an earlier check when none is found this time.
                subscriptionPurchase = null;
            }
        });
        mSubscrChecker.check();
    }
}

/*
 * Checks asynchronously whether the user holds the subscription SKU. check() builds a fresh
 * IabHelper and starts setup, and on success it asks for the inventory. The inventory listener
 * then reports the SKU details and whether a purchase with a matching developer payload exists.
 * Each outcome goes to the CheckerListener when one is set; otherwise a local broadcast on
 * INTENT_FILTER_SUBSCR carries a result tag and a message, and the "checked" preference is
 * written. The listener is read only when each callback runs, so setListener must be called before
 * those callbacks fire.
 */
package com.ixmeno.wifimapandreviews.purchase;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmeno.lib.exchange.common.Log;

public class CheckerSubscr {

    //Intent params
    public static final String INTENT_FILTER_SUBSCR = "cchcker-chekr-subscr";
    /**
     * Shared preferences key written on the broadcast path: false after an error, true after win
     * or proceed.
     */
    public static final String TAG_CHECKED = "checked";
    /**
     * This and the next two constants are the values carried in the "result" extra of the
     * broadcast intent.
     */
    public static final String TAG_ERROR = "erroro";
    public static final String TAG_WIN = "win";
    public static final String TAG_PROCEED = "proceed";

    public static final String SKU_SUBSCR = "subsc_offline_vip";
    static final int RC_REQUEST = 10002;    //request id

    private Context mContext;
    private IabHelper mHelper;
    /**
     * Set by check(); verifyDeveloperPayload compares purchases against it, so check() must run
     * first.
     */
    private String sPayload;
    /**
     * Keeps the last details read; if getSkuDetails throws, the earlier value (null on a first
     * run) is what onSuccessInventory receives.
     */
    private SkuDetails oDetails;
    private CheckerListener mListener;;

    public IabHelper getmHelper() {
        return mHelper;
    }

    public void setListener(CheckerListener mListener) {
        this.mListener = mListener;
    }

    public CheckerSubscr(Context context) {
        mContext = context;

    }

    /**
     * Each call replaces mHelper and sPayload, so getmHelper returns the helper from the latest
     * call.
     */
    public void check(){
        sPayload = "YOUR_DEVELOPER_PAYLOAD";

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d("Creating IAB helper.");
        mHelper = new IabHelper(mContext, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d("Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d("Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    if(mListener != null)
                        mListener.onFailInit();
                    else
                        complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d("Setup successful. Querying inventory.");
                // The chain continues only after successful setup; the inventory result arrives in
                // mGotInventoryListener.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                if(mListener != null) {
                    mListener.onFailInventory();
                } else
                    complain("Failed to query inventory: " + result);
                return;
            }

            //set details
            try{
                oDetails = inventory.getSkuDetails(SKU_SUBSCR);
            }catch ( Exception e){
                e.printStackTrace();
            }
            // Details are delivered before the purchase outcome, so a listener sees
            // onSuccessInventory first and then exactly one of onHavePurchase or onNoPurchase.
            if(mListener != null)
                mListener.onSuccessInventory(oDetails);

            //check billing, looking at the non-consumable item
            Log.d("Query inventory was successful.");
            Purchase premiumPurchase = inventory.getPurchase(SKU_SUBSCR);
            // A purchase counts only when it exists and its payload equals sPayload; a purchase
            // with a different or null payload is treated as no purchase.
            boolean bPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
            Log.d("Initial inventory query finished.");
            Log.d("User has SKU1 = " + bPremium);

            if(bPremium){
                if(mListener != null) {
                    mListener.onHavePurchase(premiumPurchase);
                }
                else
                    win();
            }
            else{   //no purchase yet
                if(mListener != null) {
                    mListener.onNoPurchase();
                }
                else
                    proceed();
            }
        }
    };

    //show error
    private void complain(String message) {
        // Records a failed check before broadcasting; win and proceed both store true, so this key
        // means the check completed, not that the SKU is owned.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(TAG_CHECKED, false).apply();

        Intent intent = new Intent(INTENT_FILTER_SUBSCR);
        intent.putExtra("result", TAG_ERROR);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void win(){
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(TAG_CHECKED, true).apply();

        Intent intent = new Intent(INTENT_FILTER_SUBSCR);
        intent.putExtra("result", TAG_WIN);
        intent.putExtra("message", "");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    private void proceed(){
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(TAG_CHECKED, true).apply();

        Intent intent = new Intent(INTENT_FILTER_SUBSCR);
        intent.putExtra("result", TAG_PROCEED);
        intent.putExtra("message", "");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    public String getsPayload() {
        return sPayload;
    }

    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // Calling equals on sPayload means a null payload from the purchase gives false rather
        // than throwing.
        return sPayload.equals(payload);
    }

    /**
     * Callbacks for listener mode; when a listener is set, none of the broadcasts or preference
     * writes happen.
     */
    interface CheckerListener{
        public void onFailInit();
        public void onFailInventory();
        public void onSuccessInventory(SkuDetails mDetails);
        public void onHavePurchase(Purchase mPurchase);
        public void onNoPurchase();
    }
}

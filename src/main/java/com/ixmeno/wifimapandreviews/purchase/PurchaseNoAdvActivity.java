/*
 * Screen for buying the no-ads SKU. onCreate builds a CheckerNoAdv and starts its check. Results
 * come back as local broadcasts on CheckerNoAdv.INTENT_FILTER, received only between onResume and
 * onPause. An error finishes the screen, and an owned SKU ends it with RESULT_OK and a toast. A
 * missing purchase launches the purchase flow straight away, as the pay button also does. The
 * billing result returns through onActivityResult to the checker's helper, which then calls
 * mPurchaseFinishedListener.
 */
package com.ixmeno.wifimapandreviews.purchase;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.wifimapandreviews.R;

public class PurchaseNoAdvActivity extends FragmentActivity {

    private CheckerNoAdv mChecker;
    private SkuDetails oDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);


        //Broadcast receiver
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A proceed result means no verified purchase was found, so the purchase flow
                // starts without waiting for the button.
                String result = intent.getStringExtra("result");
                String message = intent.getStringExtra("message");
                if(result.equals(CheckerNoAdv.TAG_ERROR)){
                    complain(message);
                }
                else if(result.equals(CheckerNoAdv.TAG_WIN)){
                    win();
                }
                else if(result.equals(CheckerNoAdv.TAG_PROCEED)){
                    onBuyButtonClicked();
                }
            }
        };

        // The checker must be created and check() called before any use of getmHelper or
        // getsPayload, since both read state set in check().
        mChecker = new CheckerNoAdv(this);

        findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBuyButtonClicked();
            }
        });

        mChecker.check();
    }

    // Listener that's called when the purchase flow finishes
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener () {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase){
            Log.d("Purchase finished: " + result + ", purchase: " + purchase);

            // Each failure path restores the main screen after complain has already called finish.
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            }
            // Compares against the payload the checker passed to launchPurchaseFlow, so a purchase
            // carrying any other payload is rejected.
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
                return;
            }

            Log.d("Purchase successful.");

            // Only the no-ads SKU ends the screen; a purchase of any other SKU leaves the wait
            // screen showing.
            if (purchase.getSku().equals(CheckerNoAdv.SKU_NO_ADV)) {
                if(oDetails != null){
                    try{
                        // Long.valueOf accepts only a plain whole number; anything else throws,
                        // and the catch skips the analytics event without stopping the purchase.
                        // For example, a price of "2" is sent as 2000000.
                        long nPrice = Long.valueOf(oDetails.getPrice());
                        EventCollector.createGAEventSendPurchase(
                                new Product().setCategory("No ad purchase").setId(purchase.getSku()).setName("No ad purchase").setPrice(nPrice*1000000).setQuantity(1),
                                new ProductAction("purchase").setTransactionRevenue(1000000*nPrice).setTransactionAffiliation("In-App Store").setTransactionId(purchase.getToken())
                                );
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                setResult(result.isSuccess()? RESULT_OK: RESULT_CANCELED);
                setWaitScreen(false);
                Log.d("End purchasing flow.");
                Toast.makeText(PurchaseNoAdvActivity.this, getString(R.string.purchase_no_adv_ok), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper does not handle get the default handling and then close the screen.
        Log.d("onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!mChecker.getmHelper().handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
            finish();
        }
        else {
            Log.d("onActivityResult handled by IABUtil.");
        }
    }

    // User clicked the buy button, or no purchase was found yet.
    public void onBuyButtonClicked() {
        Log.d("Buy button clicked.");

        // The wait screen hides the main layout until the flow ends or launching fails.
        setWaitScreen(true);

        Log.d("Launching purchase flow.");

        try {
            // Uses the helper and payload from mChecker.check(); any exception while launching
            // brings back the main screen instead of leaving the wait screen up.
            mChecker.getmHelper().launchPurchaseFlow(this, CheckerNoAdv.SKU_NO_ADV, CheckerNoAdv.RC_REQUEST,
                    mPurchaseFinishedListener, mChecker.getsPayload());
        }catch (Exception e) {
            setWaitScreen(false);
            e.printStackTrace();
        }
    }

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        return mChecker.getsPayload().equals(payload);
    }

    /**
     * Finishes without setting a result, so the caller gets the default RESULT_CANCELED; the
     * message goes only to the error log.
     */
    void complain(String message) {
        finish();
        Log.e("**** PAYMENT Error: " + message);
    }

    private void win() {

        setResult(RESULT_OK);

        setWaitScreen(false);
        Log.d("End purchasing flow.");
        Toast.makeText(PurchaseNoAdvActivity.this, getString(R.string.purchase_no_adv_already), Toast.LENGTH_LONG).show();
        finish();
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d("Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * The two layouts are toggled together, so exactly one of screen_main and screen_wait is
     * visible.
     */
    void setWaitScreen(boolean set) {
        findViewById(R.id.screen_main).setVisibility(set ? View.GONE : View.VISIBLE);
        findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
    }


    ///////////   messages

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String result = intent.getStringExtra("result");
            String message = intent.getStringExtra("message");

            if(result.equals(CheckerNoAdv.TAG_ERROR)){
                complain(message);
            }
            else if(result.equals(CheckerNoAdv.TAG_WIN)){
                win();
            }
        }
    };

    @Override
    protected void onPause() {
        // Once unregistered, a result broadcast sent while the screen is paused is not delivered
        // to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(CheckerNoAdv.INTENT_FILTER));
    }
}

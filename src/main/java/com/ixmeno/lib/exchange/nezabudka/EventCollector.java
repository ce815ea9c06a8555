/*
 * Sends analytics through two services: named events and purchases go to Firebase Analytics, while
 * activity start and stop reports and the dispatch of stored hits go to Google Analytics. The
 * Firebase instance is held in a static field and created lazily by checkTracker from the
 * application context.
 */
package com.ixmeno.lib.exchange.nezabudka;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixmeno.lib.exchange.ProtoApplication;
import com.ixmeno.lib.exchange.base.nezabudka.EventCollectorBase;
import com.ixmeno.lib.exchange.common.Log;

public class EventCollector extends EventCollectorBase
{
	private static FirebaseAnalytics firebaseAnalytics;
	
	private static void checkTracker()
	{
		if(firebaseAnalytics == null) {
			firebaseAnalytics = FirebaseAnalytics.getInstance(ProtoApplication.getContext());
		}
	}
	
	/**
	 * Uses the category as the event name too; for example category "menu" is logged as event
	 * "fs_menu".
	 */
	public static void createGAEvent(final String sEventCategory, final String sEventAction, final String sEventLabel, final Long nVal)
	{
		createGAEvent(sEventCategory, sEventCategory, sEventAction, sEventLabel, nVal);
	}
	
	public static void createGAEvent(final String sEventName, final String sEventCategory, final String sEventAction, final String sEventLabel, final Long nVal)
	{
        try
        {
            checkTracker();
            if(firebaseAnalytics != null) {
	            Bundle params = new Bundle();
	    		params.putString("category", sEventCategory);
	    		params.putString("action", sEventAction);
	    		params.putString("label", sEventLabel);
	    		// A null nVal fails to unbox here; that exception, like any other in this block,
	    		// is caught and printed, so the event is dropped and the caller is not
	    		// interrupted.
	    		params.putLong("value", nVal);

	    		firebaseAnalytics.logEvent("fs_" + sEventName, params);
            }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
	}
	
	public static void createGAEvent(final String activityId, final String fragmentId)
	{
	}
	
	public static void createGAEventActivityStart(final Activity oAct)
	{
        GoogleAnalytics.getInstance(ProtoApplication.getContext()).reportActivityStart(oAct);
        Log.i("GA activity start: " + oAct.getLocalClassName());
	}

	public static void createGAEventActivityStop(final Activity oAct)
	{
        GoogleAnalytics.getInstance(ProtoApplication.getContext()).reportActivityStop(oAct);
        Log.i("GA activity stop: " + oAct.getLocalClassName());
	}

	/**
	 * Asks Google Analytics to send the hits it has stored locally.
	 */
	public static void tryToSendGA()
	{
		GoogleAnalytics.getInstance(ProtoApplication.getContext()).dispatchLocalHits();
	}

	/**
	 * Does not call checkTracker, so it logs nothing until an earlier createGAEvent call has
	 * created the Firebase instance.
	 */
	public static void createGAEventSendPurchase(Product product, ProductAction productAction)
	{
		if(firebaseAnalytics != null){
			Bundle params = new Bundle();
			params.putString("product", product.toString());
			params.putString("action", productAction.toString());

			firebaseAnalytics.logEvent("freestyle_purchase", params);
		}
	}

	
}

/*
 * Base fragment that sends an analytics screen view on each resume, named
 * /ActivityName/FragmentName from class names captured in onCreate, and offers a runOnUiThread
 * helper that also works while detached.
 */
package com.ixmeno.lib.exchange.gui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixmeno.lib.exchange.ProtoBaseApplication;

public class GrandGoogleAnalyticsFragment extends Fragment
{
	private String fragmentId;
	private String activityId;

	@SuppressLint("MissingPermission")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// getClass() gives the concrete subclass, so each subclass reports under its own name.
		fragmentId = getClass().getSimpleName();
		activityId = getActivity().getClass().getSimpleName();
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		//GATracking
		Tracker oGaTracker = ProtoBaseApplication.getTracker();
		if (oGaTracker != null)
		{
			oGaTracker.setScreenName("/" + activityId + "/" + fragmentId);
			oGaTracker.send(new HitBuilders.ScreenViewBuilder().build());			
		}
	}
	
	protected void runOnUiThread(Runnable oRun)
	{
		// With no activity attached, the task is delayed 100 ms on a Handler bound to the calling
		// thread's looper.
		if(getActivity() == null)
			new Handler().postDelayed(oRun, 100);
		else
			getActivity().runOnUiThread(oRun);
	}
}

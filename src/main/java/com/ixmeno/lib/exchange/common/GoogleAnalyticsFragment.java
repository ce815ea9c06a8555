/*
 * Fragment base class that reports each start to EventCollector with the simple class names of the
 * host activity and the fragment.
 */
package com.ixmeno.lib.exchange.common;

import com.ixmeno.lib.exchange.gui.PausableFragment;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;

public abstract class GoogleAnalyticsFragment extends PausableFragment {

	@Override
	public void onStart()
    {
		try
		{
			// Any exception here is printed and swallowed, so super.onStart still runs.
			EventCollector.createGAEvent(getLifecycleActivity().getClass().getSimpleName(), getClass().getSimpleName());
		}catch(Exception e)
		{ e.printStackTrace();}

		super.onStart();
	}	

}

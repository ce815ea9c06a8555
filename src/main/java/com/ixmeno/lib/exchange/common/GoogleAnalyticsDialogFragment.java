/*
 * Dialog base class that reports each start to EventCollector before running the superclass
 * handler.
 */
package com.ixmeno.lib.exchange.common;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ixmeno.lib.exchange.nezabudka.EventCollector;

public abstract class GoogleAnalyticsDialogFragment extends DialogFragment {

	public FragmentActivity getLifecycleActivity()
	{
		return getActivity();
	}

	@Override
	public void onStart()
    {
		try
		{
			// Sends the host activity's and dialog's simple class names. Any exception, such as a
			// null activity once detached, is printed and swallowed so the start proceeds.
			EventCollector.createGAEvent(getLifecycleActivity().getClass().getSimpleName(), getClass().getSimpleName());
		}catch(Exception e)
		{ e.printStackTrace();}

		super.onStart();
	}

}

package com.ixmeno.lib.exchange.gui;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Fragment base that runs code on the main thread from any thread.
 */
public class PausableFragment extends Fragment
{
	private final Handler oHandler = new Handler(Looper.getMainLooper());

	public FragmentActivity getLifecycleActivity()
	{
		return getActivity();
	}

	/**
	 * Runs at once on the main thread, otherwise posts to it.
	 */
	public void runOnUiThread(Runnable oRunnable)
	{
		if (oRunnable == null) return;
		if (Looper.myLooper() == Looper.getMainLooper())
			oRunnable.run();
		else
			oHandler.post(oRunnable);
	}
}

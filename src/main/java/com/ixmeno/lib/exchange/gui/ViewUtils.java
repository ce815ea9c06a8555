package com.ixmeno.lib.exchange.gui;

import android.view.View;

/**
 * Fading visibility changes.
 */
public class ViewUtils
{
	public static void showView(View oView, long nDuration)
	{
		if (oView == null) return;
		oView.animate().cancel();
		if (oView.getVisibility() != View.VISIBLE)
		{
			oView.setAlpha(0f);
			oView.setVisibility(View.VISIBLE);
		}
		oView.animate().alpha(1f).setDuration(nDuration).start();
	}

	public static void hideView(View oView, long nDuration)
	{
		fadeOut(oView, nDuration, View.GONE);
	}

	public static void invisibleView(View oView, long nDuration)
	{
		fadeOut(oView, nDuration, View.INVISIBLE);
	}

	private static void fadeOut(final View oView, long nDuration, final int nVisibility)
	{
		if (oView == null) return;
		oView.animate().cancel();
		if (oView.getVisibility() != View.VISIBLE)
		{
			oView.setVisibility(nVisibility);
			return;
		}
		oView.animate().alpha(0f).setDuration(nDuration).withEndAction(() ->
		{
			oView.setVisibility(nVisibility);
			oView.setAlpha(1f);
		}).start();
	}
}

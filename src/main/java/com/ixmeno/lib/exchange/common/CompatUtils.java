package com.ixmeno.lib.exchange.common;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.ixmeno.lib.exchange.ProtoBaseApplication;

/**
 * Resource access through the application context.
 */
public class CompatUtils
{
	public static int getColor(int nResId)
	{
		return ContextCompat.getColor(ProtoBaseApplication.getContext(), nResId);
	}

	public static String getString(int nResId)
	{
		return ProtoBaseApplication.getContext().getString(nResId);
	}

	public static Drawable getDrawable(int nResId)
	{
		return ContextCompat.getDrawable(ProtoBaseApplication.getContext(), nResId);
	}
}

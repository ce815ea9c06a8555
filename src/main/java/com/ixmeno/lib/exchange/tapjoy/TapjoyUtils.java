/*
 * Offers a static connectTapjoy(Context) hook that does no work when called.
 */
package com.ixmeno.lib.exchange.tapjoy;

import android.content.Context;

public class TapjoyUtils
{
	public static void connectTapjoy(final Context oContext)
	{
	}
}

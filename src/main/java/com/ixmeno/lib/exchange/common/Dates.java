package com.ixmeno.lib.exchange.common;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time helpers (epoch milliseconds, local time zone).
 */
public class Dates
{
	public static long getTimeNow()
	{
		return System.currentTimeMillis();
	}

	private static Calendar startOfDay(long nTime)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(nTime);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	public static long dayStart(long nTime)
	{
		return startOfDay(nTime).getTimeInMillis();
	}

	public static long weekStart(long nTime)
	{
		Calendar c = startOfDay(nTime);
		while (c.get(Calendar.DAY_OF_WEEK) != c.getFirstDayOfWeek())
			c.add(Calendar.DAY_OF_MONTH, -1);
		return c.getTimeInMillis();
	}

	public static long monthStart(long nTime)
	{
		Calendar c = startOfDay(nTime);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	public static String getDateTimeString(long nTime)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(nTime));
	}

	/**
	 * Localized "time ago" text for the gap between nThen and nNow.
	 */
	public static String getElapsedTime(Context oContext, long nNow, long nThen)
	{
		return DateUtils.getRelativeTimeSpanString(nThen, nNow, DateUtils.MINUTE_IN_MILLIS).toString();
	}
}

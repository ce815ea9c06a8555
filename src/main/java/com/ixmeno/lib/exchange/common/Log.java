package com.ixmeno.lib.exchange.common;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.SettingsExchange;

/**
 * Project logger: writes to logcat with the package name as tag. d/v/i only when
 * SettingsExchange.toLog is on, e and stack traces always.
 */
public class Log
{
	private static String tag()
	{
		return TextUtils.isEmpty(SettingsExchange.LOG_TAG) ? "ixmeno" : SettingsExchange.LOG_TAG;
	}

	private static String text(String sMsg)
	{
		return sMsg == null ? "null" : sMsg;
	}

	public static void d(String sMsg)
	{
		if (SettingsExchange.toLog)
			android.util.Log.d(tag(), text(sMsg));
	}

	public static void v(String sMsg)
	{
		if (SettingsExchange.toLog)
			android.util.Log.v(tag(), text(sMsg));
	}

	public static void i(String sMsg)
	{
		if (SettingsExchange.toLog)
			android.util.Log.i(tag(), text(sMsg));
	}

	public static void e(String sMsg)
	{
		android.util.Log.e(tag(), text(sMsg));
	}

	public static void printStackTrace(Throwable oThrowable)
	{
		android.util.Log.e(tag(), text(oThrowable == null ? null : oThrowable.getMessage()), oThrowable);
	}

	/**
	 * Logs the current call stack (verbose).
	 */
	public static void vStackTrace()
	{
		if (SettingsExchange.toLog)
			android.util.Log.v(tag(), android.util.Log.getStackTraceString(new Throwable("stack")));
	}

	/**
	 * Sets the tag from the context when SettingsExchange has not set it yet.
	 */
	public static void checkInit(Context oContext)
	{
		if (oContext != null && TextUtils.isEmpty(SettingsExchange.LOG_TAG))
			SettingsExchange.LOG_TAG = oContext.getPackageName();
	}

	public static void checkStatus(Activity oActivity)
	{
		if (oActivity != null)
			checkInit(oActivity.getApplicationContext());
	}
}

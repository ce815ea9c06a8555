// Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics), not served any more:
// a logged exception goes to the device log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics
{
	public static void logException(Throwable throwable)
	{
		Log.e("Crashlytics", "logException", throwable);
	}
}

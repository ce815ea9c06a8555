/*
 * Reacts to any broadcast it receives by scheduling the updater's jobs through
 * Updater.scheduleJobs, but only on Lollipop or newer.
 */
package com.ixmeno.lib.exchange.updating.scheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixmeno.lib.exchange.updating.Updater;

public class StartServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Updater.scheduleJobs(context);
		}
	}
}

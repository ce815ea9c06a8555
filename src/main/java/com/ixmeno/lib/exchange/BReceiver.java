/*
 * Reacts to the daily alarm broadcast by calling ExchangeLib.ping through ExchangeCommander after
 * a 5000 ms delay.
 */
package com.ixmeno.lib.exchange;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixmeno.lib.exchange.common.ExchangeCommander;

public class BReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent oIntent) {
		// The action is copied into a final local so that the delayed Runnable can use it.
		final String action = oIntent.getAction();
		ExchangeCommander.execute(new Runnable(){

			@Override
			public void run() {
				if (Intent.ACTION_BOOT_COMPLETED.equals(action)) //загрузка устройства
				{
				}
				else
				if (ExchangeLib.INTENT_ALARM_DAY.equals(action)) //дневной пингер
				{
					// ping makes no network call when the last successful ping was under four
					// hours ago.
					ExchangeLib.ping();
				}

			}
		}, 5000);
	}
}

/*
 * Relays each broadcast it receives, unchanged, into the app's LocalBroadcastManager; when no
 * local receiver matches the action, sendBroadcast returns false and an error naming the action is
 * logged.
 */
package com.ixmeno.lib.exchange.updating.scheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmeno.lib.exchange.common.Log;

public class UpdateActionReceiver extends BroadcastReceiver {

	private static final boolean DEBUG = false;

	@Override
	public void onReceive(Context oContext, Intent oIntent) {
		if (!LocalBroadcastManager.getInstance(oContext).sendBroadcast(oIntent)) {
			Log.e("ATTENTION!!! Updater module can't work without \"" + oIntent.getAction() + "\" action LocalBroadcastManager.Receiver ");
		}
	}
}

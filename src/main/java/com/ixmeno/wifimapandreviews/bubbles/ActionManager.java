package com.ixmeno.wifimapandreviews.bubbles;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.ixmeno.lib.exchange.common.ExchangeCommander;

import java.util.List;

/**
 * Feeds bubble actions to a listener. The last action timestamp is written to SharedPreferences on
 * stop.
 */
class ActionManager {
	private static final boolean ENABLED = false;
	final ActionsFeedListener listener;
	private SharedPreferences prefs;
	private ActionsGetRunnable runnable;
	boolean isInProcess = false;
	/**
	 * ts_last starts at -1 when no action has been seen. ts_ask is checked against the current
	 * time minus 30 s before a fetch.
	 */
	long ts_last = -1, ts_ask = 0;

	public ActionManager(Context context, ActionsFeedListener listener) {
		this.listener = listener;
		prefs = context.getSharedPreferences("bubbles_actions.cfg", Context.MODE_PRIVATE);
	}

	/**
	 * Schedules a fresh fetch (at once the first time, then every 30 s) and stops the one pending,
	 * so one loop runs at a time; each fetch calls start() again when it is done.
	 */
	public synchronized void start() {
		long nDelay = runnable == null ? 0L : 30000L;
		if (runnable != null) runnable.stop();
		runnable = new ActionsFetchRunnable(this);
		ExchangeCommander.execute(runnable, nDelay);
	}

	public void stop() {
		if (runnable != null) {
			runnable.stop();
			runnable = null;
		}
		BubbleViewActions.ActionBase lastAction = listener.getLastItem();
		// Stores the timestamp of the last queued item, or ts_last when the listener's list is
		// empty.
		prefs.edit().putLong("ts_last", lastAction != null ? lastAction.ts : ts_last).apply();
	}

	public interface ActionsFeedListener {
		Handler getHandler();

		void onGotData(List<BubbleViewActions.ActionBase> actionList);

		boolean needData();

		BubbleViewActions.ActionBase getLastItem();
	}

	/**
	 * stop only sets a flag that run checks at its start, so a fetch already past that check still
	 * completes.
	 */
	abstract class ActionsGetRunnable implements Runnable {
		boolean isStopped = false;

		void stop() {
			this.isStopped = true;
		}
	}
}

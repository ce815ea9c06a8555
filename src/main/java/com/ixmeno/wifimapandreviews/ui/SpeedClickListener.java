package com.ixmeno.wifimapandreviews.ui;

/**
 * Retest tap in the speed-history row.
 */
public interface SpeedClickListener {
	void onSpeedClick();
}

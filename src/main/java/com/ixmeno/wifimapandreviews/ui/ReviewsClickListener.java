package com.ixmeno.wifimapandreviews.ui;

import android.view.View;

/**
 * Tap on a review's icon (photoNum 0) or one of its three photos (1..3).
 */
public interface ReviewsClickListener {
	void onItemImageClick(View view, int position, int photoNum);
}

package com.ixmeno.wifimapandreviews.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.ixmeno.lib.exchange.common.GoogleAnalyticsActivity;
import com.ixmeno.wifimapandreviews.R;

/**
 * Host of the point screens: extra "act" = "reviews" opens ReviewsFragment, "myreview" opens
 * MyReviewFragment; the intent's extras become the fragment's arguments. The theme has no window
 * action bar, the fragments set their own toolbar.
 */
public class SubActivity extends GoogleAnalyticsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub);

		if (savedInstanceState == null) {
			String act = getIntent().getStringExtra("act");
			Fragment fragment;
			if ("reviews".equals(act)) {
				fragment = new ReviewsFragment();
			} else if ("myreview".equals(act)) {
				fragment = new MyReviewFragment();
			} else {
				finish();
				return;
			}
			// MyReviewFragment writes into its arguments, so they must never be null.
			Bundle args = getIntent().getExtras();
			fragment.setArguments(args != null ? args : new Bundle());
			getSupportFragmentManager().beginTransaction().add(R.id.container_sub, fragment).commitNow();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

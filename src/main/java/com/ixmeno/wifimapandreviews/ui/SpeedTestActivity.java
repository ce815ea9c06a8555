package com.ixmeno.wifimapandreviews.ui;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixmeno.lib.exchange.common.GoogleAnalyticsActivity;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.ui.speedtest.SpeedTestFragment;
import com.ixmeno.wifimapandreviews.ui.speedtest.SpeedTesterService;

/**
 * Host of the speed test (joined from the older com.ixmeno.wifi.gui.SpeedTestActivity): holds
 * SpeedTestFragment in container_speedtest and stops a running test on Back.
 */
public class SpeedTestActivity extends GoogleAnalyticsActivity {
	private SpeedTesterService oSpeedTesterService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("Creating activity");

		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.speedtest_header));

		setContentView(R.layout.activity_speedtest);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setElevation(getResources().getInteger(R.integer.elevation));
		}

		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores it, so adding it again would duplicate it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container_speedtest, (new SpeedTestFragment())).commit();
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

	@Override
	public void onBackPressed() {
		if (oSpeedTesterService != null) {
			oSpeedTesterService.stopWorkPlease();
		}

		super.onBackPressed();
	}


	/**
	 * Until this is called, back press does not stop the test.
	 */
	public void setService(SpeedTesterService oSer) {
		oSpeedTesterService = oSer;
	}

}

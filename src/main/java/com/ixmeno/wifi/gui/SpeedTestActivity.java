/*
 * Hosts the speed test screen. onCreate places a SpeedTestFragment in its container. When the
 * screen is opened from a notification, onCreate also records an event, may prepare ads and starts
 * the splash screen for a result. The tester service is handed in through setService, and
 * onBackPressed uses it to choose between offering a rating dialog and stopping the test and
 * leaving. Rating state lives in static SettingsCommon flags and in the rate_pref preferences.
 */
package com.ixmeno.wifi.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.ixmeno.ads.lib.IxmenoIntAd;
import com.ixmeno.lib.ads.AdsHelper;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.lib.gui.common.GrandActivityActionBar;
import com.ixmeno.lib.utils.DelayedStarter;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.gui.SplashScreenActivity;
import com.ixmeno.lib.wifi.speedtest.SpeedTestFragment;
import com.ixmeno.lib.wifi.speedtest.SpeedTesterService;
import com.ixmeno.wifi.gui.material.materialdialogs.CreateRateDialog;
import com.ixmeno.wifi_new.R;

import java.util.Date;

public class SpeedTestActivity extends GrandActivityActionBar {
	private SpeedTesterService oSpeedTesterService;

	/**
	 * Request code for the splash screen, matched in onActivityResult.
	 */
	private static final int REQ_SPLASH = 8;

	private boolean handlingNotification;

	private IxmenoIntAd oIxmenoAds;
	private AdsHelper adsHelper;

	private DelayedStarter dStarter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("Creating activity");

		bHasParentActivity = true;

		super.onCreate(savedInstanceState);

		setTitleName(getString(R.string.speedtest_header));

		setContentView(R.layout.activity_speedtest);
		getSupportActionBar().setElevation(getResources().getInteger(R.integer.elevation));

		if (getIntent().getBooleanExtra("from_notification", false)) {

			if (SettingsCommon.bUseGoogleAnalytics)	{
				EventCollector.createGAEvent("notification", "click", "speed_test",
						Long.valueOf(0));

				if (!SettingsCommon.bNoAdvPurchased) {
					// adsHelper is created only on this path, when the analytics flag is set and
					// ads were not purchased away. Otherwise it stays null, which is why every
					// later use checks it.
					adsHelper = new AdsHelper(this);
					adsHelper.initAdsOnCreate(false,getIntent().getExtras());
				}
			}

			Intent intent = new Intent(SpeedTestActivity.this, SplashScreenActivity.class);
			// The splash result comes back to onActivityResult, where RESULT_OK shows an
			// interstitial.
			startActivityForResult(intent, REQ_SPLASH);

		}


		dStarter = new DelayedStarter(getApplication(), "time_to_rate");

		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would place a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container_speedtest, (new SpeedTestFragment())).commit();
		}

		if (getIntent() != null && !SettingsCommon.bNoAdvPurchased) {
			if (getIntent().getExtras() != null) {
				boolean b = getIntent().getExtras().getBoolean("show_ads", false);

				if (b && SettingsCommon.toLog) {
					Toast.makeText(this, "getBoolean map", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQ_SPLASH && resultCode == Activity.RESULT_OK) {
			if (!SettingsCommon.bNoAdvPurchased && adsHelper != null) {
				adsHelper.showInterstitial();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		// The dialog appears only if all of these hold: no rating shown this session or ever, a
		// known service that is not running, a finished test, and the rate delay has passed.
		// Otherwise the test is stopped and the screen closes.
		if (!SettingsCommon.bTempRateShown && !SettingsCommon.bRateShown
				&& oSpeedTesterService != null
				&& !oSpeedTesterService.mIsRunning && SpeedTestFragment.TEST_FINISH
				&& dStarter.isActionTime(new Date().getTime())) {

			showRateDialog();
			// Set after the dialog is shown, so the next back press, including the one from the
			// dialog's cancel, takes the leaving branch.
			SettingsCommon.bTempRateShown = true;
		} else {

			if (oSpeedTesterService != null) {
				oSpeedTesterService.stopWorkPlease();
			}

			if (getIntent().getBooleanExtra("from_notification", false)) {
				if (!SettingsCommon.bNoAdvPurchased && adsHelper != null) {
					adsHelper.showIntAdAtFinish();
				}
			}

			super.onBackPressed();
		}
	}


	/**
	 * Until this is called, oSpeedTesterService is null, so onBackPressed neither offers the
	 * dialog nor stops a test.
	 */
	public void setService(SpeedTesterService oSer) {
		oSpeedTesterService = oSer;
	}

	private void showRateDialog() {
		CreateRateDialog rateDialog = new CreateRateDialog();
		rateDialog.setClickListener(new CreateRateDialog.RateDialogListener() {
										@Override
										public void onRateClick() {
											SettingsCommon.bRateShown = true;
											SharedPreferences sPref = getSharedPreferences("rate_pref", MODE_PRIVATE);
											SharedPreferences.Editor sPrefEdt = sPref.edit();
											// Stores the rated flag under time_to_rate in
											// rate_pref, and commit writes it synchronously.
											sPrefEdt.putBoolean("time_to_rate", SettingsCommon.bRateShown);
											sPrefEdt.commit();
										}

										@Override
										public void onCancelClick() {
											// bTempRateShown is already true, so this back press
											// stops the test and closes the screen.
											onBackPressed();
										}
									}
		);

		rateDialog.show(getSupportFragmentManager(), "rate_me");
	}

}

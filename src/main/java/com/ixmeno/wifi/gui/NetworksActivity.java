/*
 * Shows the network list screen. onCreate keeps the screen on, builds the layout, wires a map
 * button and a help-popup button, sets up the list view, records the screen-open event, and asks
 * for the location permission set when coarse location is missing. The list view holds the actual
 * network data. The activity forwards lifecycle calls, saved-state bundles, password results and
 * menu results to it. The list is resumed only when coarse location is granted, so refusing that
 * permission leaves it unresumed.
 */
package com.ixmeno.wifi.gui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmeno.ads.lib.IxmenoIntAd;
import com.ixmeno.lib.ads.AdsHelper;
import com.ixmeno.lib.exchange.base.nezabudka.ACTIVITIES;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.lib.gui.IxmenoNetworkListView;
import com.ixmeno.lib.gui.common.GrandActivityActionBar;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.permissions.CommonData;
import com.ixmeno.lib.wifi.permissions.PermissionHelper;
import com.ixmeno.wifi.gui.map.MainMapActivity;
import com.ixmeno.wifi.gui.map.PopupHelpActivity;
import com.ixmeno.wifi_new.R;

/**
 * Главный жкран приложения - Сети
 */
public class NetworksActivity extends GrandActivityActionBar {

	public final static int ACT_MENU		= 300;
	public final static int ACT_PASSWORD	= 4242;

	private IxmenoNetworkListView oNetList;

	private LinearLayout btn_map;

	private IxmenoIntAd oIxmenoAds;
	private AdsHelper adsHelper;

	private PermissionHelper pHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Log.i("Creating activity");

		// Set before super.onCreate, so the flag is already in place while the base class's
		// onCreate runs.
		bHasParentActivity = true;

		pHelper = new PermissionHelper(this);

		// The flag is added before the content view exists and keeps the display awake for as long
		// as this activity's window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);
		setTitleName(getString(R.string.networks_header));

		setContentView(R.layout.activity_networks);

		btn_map = ((LinearLayout)findViewById(R.id.btn_networks_map));

		btn_map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NetworksActivity.this, MainMapActivity.class);
				startActivity(intent);
				// Replaces the default transition with a slide transition when the map screen
				// opens.
				overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left);
			}
		});

		Button btn_test = ((Button)findViewById(R.id.networks_test));

		btn_test.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(NetworksActivity.this, PopupHelpActivity.class);
				// The popup receives the map button's height in pixels and the name of the calling
				// screen. The height is read at click time, after layout has run.
				intent.putExtra("btn_height", btn_map.getHeight());
				intent.putExtra("activity", "networks");
				startActivity(intent);
			}
		});

		// Must run after setContentView and after btn_map is assigned, because the list view is
		// handed the map button.
		initNetworksList();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		EventCollector.createEventActivityOpen(ACTIVITIES.ACT_NETS);

		// This extras check only shows a debug toast, when show_ads is true and logging is
		// enabled. It does nothing if ads were purchased away or the intent has no extras.
		if (getIntent() != null && !SettingsCommon.bNoAdvPurchased && getIntent().getExtras() != null) {
			if (getIntent().getExtras().getBoolean("show_ads", false) && SettingsCommon.toLog) {
				Toast.makeText(this, "getBoolean map", Toast.LENGTH_SHORT).show();
			}
		}

		// Requests the whole permission array, not just coarse location, and only when coarse
		// location is missing. The tag names the requesting screen.
		if (!pHelper.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			pHelper.requestPermissionsArray(CommonData.OSMINOWIFI_PERMISSIONS_ARRAY, "networks_activity");
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 8 - результат экрана заставки
		if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
			if (!SettingsCommon.bNoAdvPurchased) {
				adsHelper.showInterstitial();
			}
		}


		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		Log.i("starting activity");
		super.onStart();
		oNetList.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The list is resumed only while coarse location is granted, but onPause and onStop still
		// forward to it every time.
		if (pHelper.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			oNetList.onResume();
		}
	}

	@Override
	protected void onPause() {
		oNetList.onPause();

		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.i("starting activity");
		oNetList.onStop();

		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		Log.i("save instance state");
		// The list writes its own state into the same bundle after the base class has written its
		// part. onRestoreInstanceState reads it back in the same order.
		oNetList.saveState(outstate);
	}

	@Override
	protected void onRestoreInstanceState(Bundle instate) {
		super.onRestoreInstanceState(instate);
		Log.i("restore instance state");
		oNetList.restoreState(instate);
	}

	/**
	 * настройка списка сетей
	 */
	private void initNetworksList() {
		oNetList = (IxmenoNetworkListView) findViewById(R.id.list_networks);
		oNetList.setEmptyView((TextView) findViewById(R.id.tv_no_data));
		oNetList.setMapButton(btn_map);
	}

	@Override
	protected String[] getMenuStrings() {
		return new String[]{""};
	}

	@Override
	protected void onDrawerItemSelected(View view, int position) {

		// Only positions 0 and 2 are handled, and both just show a toast. Any other position is
		// ignored.
		switch (position) {
			case 0:
				openActivityMap();
				break;
			case 2:
				openActivitySettings();
				break;
		}
	}

	private void openActivitySettings() {
		Toast.makeText(getApplicationContext(), "Show settings", Toast.LENGTH_LONG).show();
	}

	private void openActivityMap() {
		Toast.makeText(getApplicationContext(), "Show MAP", Toast.LENGTH_LONG).show();

	}

	/**
	 * Passes the network key, password and private flag unchanged to the list view.
	 */
	public void setPassword(String sNetKey, String sPassword, boolean bPrivate) {
		oNetList.onPasswordResult(sNetKey, sPassword, bPrivate);
	}

	/**
	 * Passes the selected menu tag unchanged to the list view.
	 */
	public void setMenuResult(Integer tag) {
		oNetList.onMenuResult(tag);
	}
}

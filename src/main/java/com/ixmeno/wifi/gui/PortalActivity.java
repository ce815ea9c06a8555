/*
 * Runs the app's start screen and steers startup. onCreate prepares the ads helper, reads
 * notification extras, starts the background service and wires the toolbar, navigation drawer,
 * ad-block button, rating row and Wi-Fi button. onPostCreate then opens either the disclaimer or
 * the splash screen for a result, and onActivityResult continues from there: it shows the
 * notification toolbar, an interstitial or the screen a notification asked for, or closes the app
 * when the disclaimer is declined. Feature screens open through the open* methods, which first let
 * AdsHelper.showIntAdAtTransfer take the transition. The flags bStateSaved, isShowInterstitial and
 * bStartFromNotification carry state between these lifecycle steps.
 */
package com.ixmeno.wifi.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.transition.Explode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ixmeno.ads.IxmenoAds;
import com.ixmeno.lib.DragListItem;
import com.ixmeno.lib.LaunchPackageListener;
import com.ixmeno.lib.ads.AdsHelper;
import com.ixmeno.lib.adv.AdFactory;
import com.ixmeno.lib.adv.common.ConnectivityUnit;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.base.nezabudka.ACTIVITIES;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.lib.exchange.tapjoy.TapjoyUtils;
import com.ixmeno.lib.gui.ChooseIconDialogFragment;
import com.ixmeno.lib.gui.IxmenoPortalListMenuAdapter;
import com.ixmeno.lib.gui.IxmenoStartListUnited;
import com.ixmeno.lib.gui.IxmenoWifiButtonUnited;
import com.ixmeno.lib.gui.common.GrandActivityActionBar;
import com.ixmeno.lib.service.Notifications;
import com.ixmeno.lib.service.ServiceConstants;
import com.ixmeno.lib.settings.SettingsActivity;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.wifi.gui.SplashScreenActivity;
import com.ixmeno.lib.wifi.permissions.PermissionHelper;
import com.ixmeno.lib.wifi.purchase.google.PurchaseNoAdvActivity;
import com.ixmeno.lib.wifi.service.units.GeoStateUnit;
import com.ixmeno.lib.wifi.service.units.NetworkNotificationsUnit;
import com.ixmeno.lib.wifi.service.units.WifiStateUnit;
import com.ixmeno.lib.wifi.utils.SettingsWifi;
import com.ixmeno.lib.wifi.utils.SettingsWifi.ENotifyMode;
import com.ixmeno.wifi.gui.ar.ARWikitudeActivity;
import com.ixmeno.wifi.gui.ar.ARWikitudeNoLibHelper;
import com.ixmeno.wifi.gui.map.MainMapActivity;
import com.ixmeno.wifi.gui.material.materialdialogs.CustomDialog;
import com.ixmeno.wifi.gui.material.materialdialogs.MaterialFilterAdapter;
import com.ixmeno.wifi.gui.material.materialdialogs.MaterialFilterListDialog;
import com.ixmeno.wifi.gui.navdrawer.NavDrawerFragment;
import com.ixmeno.wifi_new.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Главное окно приложения - данное окно представляет собой
 * "портал" - то есть некую стартовую точку работы с приложением.
 * 
 */

public class PortalActivity extends GrandActivityActionBar implements LaunchPackageListener,
		WifiStateUnit.WifiStateCallback, NavDrawerFragment.NavigationDrawerCallbacks {
	/**
	 * Request code for the splash screen; a RESULT_OK for it is what moves startup on to the
	 * interstitial or the notification target in onActivityResult.
	 */
	private static final int REQ_SPLASH = 0x08;
	/**
	 * Request code for the no-ads purchase screen; onActivityResult calls buyCandy when it returns
	 * RESULT_OK.
	 */
	private static final int REQ_MARKET = 0x00;
	/**
	 * Extra key on the launching intent; its value becomes the tag passed to handleStartActivity
	 * after the splash, or "notification_server" when the extra is missing or empty.
	 */
	public static final String NOTIFICATION_EXTRAS_TAG = "extras_notification";

	/**
	 * When true, onStart, onStop and onDestroy skip the IxmenoAds calls. onPostCreate sets it when
	 * it opens the disclaimer, and removeAdv sets it too; onStop clears it again after it has
	 * skipped IxmenoAds.onStop.
	 */
	private boolean isShowInterstitial = false;

	/**
	 * Extra key put on each feature screen's intent; every call in this class passes false as its
	 * value.
	 */
	public static final String TAG_SHOWAD = "show_ads";

	/**
	 * Wi-Fi toggle view, looked up in initWifiButton; the activity forwards onStart, onStop,
	 * onResume and saved-state calls to it.
	 */
	private IxmenoWifiButtonUnited oWifiBtnUnited;
	private IxmenoStartListUnited oStartListUnited;

	/**
	 * Row that shows the connected network; OnStateChanged makes it visible only once it has a
	 * non-empty SSID.
	 */
	private View mInfoNetworkView;
	private TextView mNetworkTextView;

	/**
	 * Target chosen by the last open* call: a class name, a package name or a store URL. It is
	 * assigned only on the branch that starts the target directly. launchActivity sends it as the
	 * analytics label.
	 */
	private String sActivityForLaunch;

	private NavDrawerFragment oDrawerFragment;

	private LinearLayout oAdblockButton;

	private IxmenoPortalListMenuAdapter oListMenuAdapter;
	private ListView portalListView;

	/**
	 * Rating row; onResume hides it once SettingsCommon.bRateShown is set.
	 */
	private RelativeLayout rateLayout;

	private static final String CHOOSE_ICON_DIALOG_FRAGMENT_TAG = "choose_icon_tag";

	/**
	 * Created on the first progress message from the download receiver and reused for later ones.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Kept in a field so the item click listener, which is built before the dialog exists, can
	 * hide the dialog.
	 */
	private MaterialFilterListDialog materialFilterListDialog;

	private static final int REQ_DISCLAIMER = 1231;

	private AdsHelper adsHelper;
	private PermissionHelper pHelper;

	/**
	 * True from onCreate until AdsHelper reports a loaded ad; while it is true, OnStateChanged
	 * does not start a second interstitial load.
	 */
	private boolean isIntLoadingWhileStart = false;

	/**
	 * Builds the screen in a fixed order. Window features come before super.onCreate and
	 * setContentView, ads and notification extras are handled before any view exists, and the
	 * Wi-Fi callback is registered last, once its views have been found.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("Creating activity");

		// Inherited flag, assigned before super.onCreate runs.
		bHasDrawerMenu = true;

		// Called only for its side effect; the returned instance is not kept.
		AdFactory.getInstance(PortalActivity.this);

		Log.checkStatus(this);

		pHelper = new PermissionHelper(this);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// FEATURE_CONTENT_TRANSITIONS must be requested before any content is set, so this block
		// has to stay ahead of setContentView; requesting it later throws AndroidRuntimeException.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
			getWindow().setExitTransition(new Explode());
			getWindow().setEnterTransition(new Explode());
		}
		Log.i("Platform version: " + Build.VERSION.SDK_INT + " - " + Build.VERSION.RELEASE);

		super.onCreate(savedInstanceState);

		TapjoyUtils.connectTapjoy(this);
		adsHelper = new AdsHelper(this);
		// Raised before the load starts, so a Wi-Fi state callback that arrives during startup
		// does not trigger a second interstitial load.
		isIntLoadingWhileStart = true;
		adsHelper.initAdsOnCreate(handlingNotification, getIntent().getExtras());
		handleNotificationClickAndAds();
		// Once the ad has loaded, the callback clears the startup flag and closes the splash
		// screen if it is still showing.
		adsHelper.registerCallback(new AdsHelper.adsCallback() {

			@Override
			public void adsLoadedCallback() {
				Log.d("dev loaded ad portal"); 
				isIntLoadingWhileStart = false;
				if (SplashScreenActivity.getSplash() != null) {
					SplashScreenActivity.getSplash().finishActivity();
				}
			}

		});

		// Clears the exit flag that onActivityResult sets when the disclaimer is declined.
		SimpleDataCommon.getInstance(this.getApplicationContext()).setIsExit(false);

		startService(new Intent(this.getApplicationContext(), SettingsCommon.cServiceClass));

		setContentView(R.layout.activity_portal);

		/*get toolbar*/
		oToolbar = (Toolbar) findViewById(R.id.toolbar);
		if (oToolbar != null) {
			setSupportActionBar(oToolbar);
		}

		// The app-of-the-day dialog appears once per install and only in that edition; the
		// "aotdshown" preference records that it was shown.
		if (SettingsExchange.IDENT_EDITION.equals("appoftheday") &&
				!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("aotdshown", false)) {
			showAppOfTheDayDialog();
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("aotdshown", true).apply();
		}

		// inicialisation of navigation drawer
		oDrawerFragment = (NavDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		// The drawer fragment is found by id and tied to the drawer layout before the toolbar
		// listener below uses oDrawerLayout.
		oDrawerFragment.setUp(
				R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
		oDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// The toolbar's navigation icon toggles the left drawer instead of acting as Up.
		oToolbar.setNavigationOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (oDrawerLayout.isDrawerOpen(Gravity.LEFT))
					oDrawerLayout.closeDrawer(Gravity.LEFT);
				else
					oDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		oAdblockButton = (LinearLayout) findViewById(R.id.btn_adblocker);
		// Opens the purchase screen for a result; buying there leads to buyCandy through
		// REQ_MARKET.
		oAdblockButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openActivityMarket();
			}
		});
		new DoNothingAsyncTask().execute();
		EventCollector.createEventActivityOpen(ACTIVITIES.ACT_PORTAL);

		// An "open_map" extra opens the map at once and passes the extra along. Unlike
		// openActivityMap, this path neither checks Google Play services nor asks AdsHelper first.
		if (getIntent().hasExtra("open_map")) {
			sActivityForLaunch = "MainMapActivity.class";
			Intent intentmap = new Intent(PortalActivity.this, MainMapActivity.class);
			intentmap.putExtra("open_map", true);
			startActivity(intentmap);
		}

		rateLayout = (RelativeLayout) findViewById(R.id.portal_rate_container);

		RatingBar rateBar = (RatingBar) findViewById(R.id.portal_ratingbar);
		// Any rating hides the row for good: "time_to_rate" is written to "rate_pref" and
		// bRateShown is set. A rating of 4 or more slides the row out and opens the store page.
		// Anything lower, e.g. 3.5, hides the row at once and opens an email chooser.
		rateBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
										boolean fromUser) {
				SharedPreferences sPref = getSharedPreferences("rate_pref",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor sPrefEdt = sPref.edit();

				if (rating >= 4) {
					if (SettingsCommon.bUseGoogleAnalytics)
						EventCollector.createGAEvent("helpers", "ratings_request",
								"rate_4_5", (long) rating);
					endRateAnimation();
					SettingsCommon.bRateShown = true;
					sPrefEdt.putBoolean("time_to_rate", SettingsCommon.bRateShown);
					sPrefEdt.commit();
					rateUs();
				} else if (rating < 4) {
					if (SettingsCommon.bUseGoogleAnalytics)
						EventCollector.createGAEvent("helpers", "ratings_request",
								"rate_1_3", (long) rating);
					endRateAnimation();
					rateLayout.setVisibility(View.GONE);
					SettingsCommon.bRateShown = true;
					sPrefEdt.putBoolean("time_to_rate", SettingsCommon.bRateShown);
					sPrefEdt.commit();
					mailFeedback();
				}
			}
		});

		Button btn_testpopup = (Button) findViewById(R.id.btn_test_popup);
		btn_testpopup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		// Runs last, because it registers this activity for Wi-Fi callbacks that write to views
		// found only here.
		initWifiButton();
	}

	/**
	 * onRestoreInstanceState runs before this method, so bStateSaved is true only when the
	 * activity is rebuilt from saved state. In that case the disclaimer and splash are not opened
	 * again. On a fresh start, the disclaimer opens while it has not been accepted or
	 * getDisclaimer() is below 1; once it has been agreed, the splash opens. Both are started for
	 * a result.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (!bStateSaved) {
			if (SettingsCommon.bShowDisclaimer) {
				// отобразить дисклеймер, если он ещё не принят
				if (!SimpleDataCommon.getInstance(this.getApplicationContext()).getDisclaimerAgreed()
						|| SimpleDataCommon.getInstance(this.getApplicationContext()).getDisclaimer() < 1) {
					// Set before the disclaimer opens, so the coming onStop skips
					// IxmenoAds.onStop.
					isShowInterstitial = true;
					openActivityDisclaimer(false, "first");
				}
				bStateSaved = false;
			}
		}
		if (SimpleDataCommon.getInstance(this.getApplicationContext()).getDisclaimerAgreed()) {
			if (!bStateSaved) {
				Intent intentSplash = new Intent(this, SplashScreenActivity.class);
				this.startActivityForResult(intentSplash, REQ_SPLASH);
				bStateSaved = false;
			}
		}
	}

	private void showAskHelpNeededDialog() {
		CustomDialog.Builder builder
				= new CustomDialog.Builder(this, R.string.app_name_full,
				R.string.helpers_ask_help_needed_btn_yes);

		builder.content(getString(R.string.helpers_ask_help_needed));
		builder.negativeText(R.string.helpers_ask_help_needed_btn_skip);

		final CustomDialog customDialog = builder.build();
		customDialog.setClickListener(new CustomDialog.ClickListener() {
			@Override
			public void onConfirmClick() {
				SimpleDataCommon.getInstance(getApplicationContext()).setIsHelpNeededAnswer(true);
				EventCollector.addParam("HelpNeededAnswer","yes");
				customDialog.dismiss();
				openActivityDisclaimer(false, "help");
			}

			@Override
			public void onCancelClick() {
				SimpleDataCommon.getInstance(getApplicationContext()).setIsHelpNeededAnswer(false);
				EventCollector.addParam("HelpNeededAnswer","no");
				customDialog.dismiss();
			}

		});

		customDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!SimpleDataCommon.getInstance(getApplicationContext()).getIsHelpNeededAnswered()) {
					SimpleDataCommon.getInstance(getApplicationContext()).setIsHelpNeededAnswer(false);
					EventCollector.addParam("HelpNeededAnswer","no");
				}
			}
		});

		customDialog.show();
	}

	/**
	 * Plain information dialog; both buttons only dismiss it.
	 */
	private void showAppOfTheDayDialog() {
		CustomDialog.Builder builder
				= new CustomDialog.Builder(this, R.string.app_name_full,
				android.R.string.ok);

		builder.content(getString(R.string.appturbo_text));

		final CustomDialog customDialog = builder.build();
		customDialog.setClickListener(new CustomDialog.ClickListener() {
			@Override
			public void onConfirmClick() {
				customDialog.dismiss();
			}

			@Override
			public void onCancelClick() {
				customDialog.dismiss();
			}

		});

		customDialog.show();
	}

	/**
	 * Handles the notification-mode and share items; every other item, such as the drawer toggle,
	 * goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		int id = item.getItemId();

		if (id == R.id.notification_type) {
			showNotificationDialog();
		} else if (id == R.id.share_application) {
			shareApplication();
		} else
			retval = super.onOptionsItemSelected(item);

		return retval;
	}

	/**
	 * ACTION_SEND with a text/plain body holding the app link, shown through a chooser.
	 */
	private void shareApplication() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.networks_menu_share));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.link_to_app));
		startActivity(Intent.createChooser(sharingIntent, getString(R.string.networks_menu_share)));
	}


	/**
	 * Lists the notify_modes labels with the current mode marked. A tap maps the row position to
	 * the matching notify_values entry parsed as an int: position 2 stores
	 * Integer.parseInt(notify_values[2]). notify_values therefore needs at least as many numeric
	 * entries as notify_modes. The menu is then invalidated so onCreateOptionsMenu redraws the
	 * mode icon.
	 */
	private void showNotificationDialog() {
		MaterialFilterListDialog.Builder builder = new MaterialFilterListDialog.Builder(this, getString(R.string.notification_type), new String[]{"1", "2"});
		builder.setAdapter(new MaterialFilterAdapter(this, getResources().getStringArray(R.array.notify_modes), SettingsWifi.notifyModeInt(this), new MaterialFilterAdapter.ActionListener() {
			@Override
			public void onClick(int position) {
				String[] aMenuVal = getResources().getStringArray(R.array.notify_values);
				int nFilterVal = Integer.parseInt(aMenuVal[position]);
				Log.d("SELECTED pos = " + position + " ITEM = " + nFilterVal);
				SettingsWifi.setNOTIFY_MODE(getApplicationContext(), nFilterVal);
				supportInvalidateOptionsMenu();
				if (materialFilterListDialog != null)
					materialFilterListDialog.hide();
			}
		}));

		materialFilterListDialog = builder.build();
		materialFilterListDialog.show();
	}

	/**
	 * Sets the icon of the menu item at index 1 from the stored notify mode, so portal_menu must
	 * keep that item second. Any mode other than vibrate, sound or both falls to the silence icon.
	 * The two-argument getDrawable with a theme exists only from API 21, hence the version split.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.portal_menu, menu);
		ENotifyMode mode = SettingsWifi.notifyMode(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (mode == ENotifyMode.NM_VIBRO)
				menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_menu_notify_vibration, getTheme()));
			else if (mode == ENotifyMode.NM_SOUND)
				menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_menu_notify_ringtone, getTheme()));
			else if (mode == ENotifyMode.NM_VIBRO_SOUND)
				menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_menu_notify_ringtonevibration, getTheme()));
			else
				menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_menu_notify_silence, getTheme()));
		} else {
			if(mode == ENotifyMode.NM_VIBRO)
				menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_menu_notify_vibration));
			else if(mode == ENotifyMode.NM_SOUND)
				menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_menu_notify_ringtone));
			else if (mode == ENotifyMode.NM_VIBRO_SOUND)
				menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_menu_notify_ringtonevibration));
			else
				menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_menu_notify_silence));
		}
		return true;
	}

	/**
	 * IxmenoAds.onStart is skipped while isShowInterstitial is set.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (oWifiBtnUnited != null)
			oWifiBtnUnited.onStart();
		if (!isShowInterstitial) {
			IxmenoAds.onStart();
		}

	}
	/**
	 * Listens for the local "cchcker-chekr" broadcast; only a "result" extra equal to "win" acts,
	 * by calling buyCandy. It is registered in onResume and unregistered in onPause, so it fires
	 * only while the screen is in the foreground.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String result = intent.getStringExtra("result");
			if (result.equals("win")) buyCandy();
		}
	};
	/**
	 * Вызывается после restoreInstanceState(Bundle)
	 */
	@Override
	protected void onResume() {
		// Runs on every resume, so the shortcut listeners are bound again each time.
		initPortalListMenu();

		if (SettingsCommon.bRateShown)
			rateLayout.setVisibility(View.GONE);

		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("cchcker-chekr"));

		// A purchase made earlier keeps the banner and the ad-block button hidden on every resume.
		if (SettingsCommon.bNoAdvPurchased) {
			removeAdv();
			adBlockButton(false);
		}
		adsHelper.onResume();
	}

	@Override
	protected void onPause() {
		// Unregistered before super.onPause, matching the registration in onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		adsHelper.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// IxmenoAds.onStop is skipped for the stop that follows the disclaimer or a purchase, and
		// the flag is cleared afterwards so later stops call it again.
		oWifiBtnUnited.onStop();
		if (!isShowInterstitial) {
			IxmenoAds.onStop();
		}
		adsHelper.onStop();
		if (isShowInterstitial) {
			isShowInterstitial = false;
		}
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The Wi-Fi button's state goes into the same bundle that onRestoreInstanceState hands
		// back to it.
		oWifiBtnUnited.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (oWifiBtnUnited != null)
			oWifiBtnUnited.restoreState(savedInstanceState);

		// Tells onPostCreate, which runs after this method, that the activity was rebuilt, so
		// startup screens are not shown twice.
		bStateSaved = true;
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The three request codes are checked by separate ifs, not an else chain. Whatever the result,
	 * the Wi-Fi button is resumed before the base class is called.
	 */
	@Override
	protected void onActivityResult(int nRequest, int nResult, Intent oIntent) {
		if (nRequest == REQ_MARKET && nResult == Activity.RESULT_OK) // buy app
			buyCandy();

		if (nRequest == REQ_SPLASH && nResult == Activity.RESULT_OK) {
			NotificationToolbar.getInstance(getApplicationContext()).showNotificationToolbar();
			if (!SettingsCommon.bNoAdvPurchased) {
				if (!bStartFromNotification) {
					adsHelper.showInterstitial(PortalActivity.class.getSimpleName(), "activity");
				} else if (notifyActivityLink != null) {
					handleStartActivity(notifyActivityLink, false, handleNotification_where);
					bStartFromNotification = false;
				}
			}
		}

		// An accepted disclaimer leads on to the splash. If the disclaimer is still not agreed, or
		// its counter is below 1, the network notification is removed, the exit flag is set, the
		// geo unit is torn down and the activity finishes.
		if (nRequest == REQ_DISCLAIMER) {
			if (nResult == RESULT_OK) {
				Intent intentSplash = new Intent(this, SplashScreenActivity.class);
				this.startActivityForResult(intentSplash, REQ_SPLASH);
			}
			if (!SimpleDataCommon.getInstance(this.getApplicationContext()).getDisclaimerAgreed()
					|| SimpleDataCommon.getInstance(this.getApplicationContext()).getDisclaimer() < 1) {

				Notifications.suppressNotify(this, NetworkNotificationsUnit.NOTIFY_ID);
				SimpleDataCommon.getInstance(this).setIsExit(true);
				GeoStateUnit.getInstance(this).destroy();
				finish();
			}
			// This check also stops the background service that onCreate started.
			if (!SimpleDataCommon.getInstance(this.getApplicationContext()).getDisclaimerAgreed()
					|| SimpleDataCommon.getInstance(this.getApplicationContext()).getDisclaimer() < 1) {

				Notifications.suppressNotify(this, NetworkNotificationsUnit.NOTIFY_ID);
				SimpleDataCommon.getInstance(this).setIsExit(true);
				stopService(new Intent(this, SettingsCommon.cServiceClass));
				GeoStateUnit.getInstance(this).destroy();
				finish();
			}
		}
		oWifiBtnUnited.onResume();
		super.onActivityResult(nRequest, nResult, oIntent);
	}

	/**
	 *
	 * метод вызывается при успешной покупке рекламы, убирает рекламу и кнопку
	 */
	private void buyCandy() {
		Toast.makeText(PortalActivity.this, getString(R.string.purchase_no_adv_already), Toast.LENGTH_LONG).show();
		// commit() writes synchronously, so the marker is stored before the flag below changes;
		// the value is written under "valer".
		PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putString("valer", "T42cGV9hNtOLomr").commit();
		SettingsCommon.bNoAdvPurchased = true;
		removeAdv();
	}

	/**
	 *
	 * если открыт дравер меню - он закрывается, во всех остальных случаях
	 * приложение уходит в ждущий режим
	 */
	@Override
	public void onBackPressed() {
		// When showIntAdAtFinish returns true, this method does nothing else and the activity
		// stays. Only when it returns false does the geo unit go to background mode and the
		// default back handling run.
		if (oDrawerLayout.isDrawerOpen(Gravity.LEFT))
			oDrawerLayout.closeDrawer(Gravity.LEFT);
		else if (!adsHelper.showIntAdAtFinish()) {
			GeoStateUnit.getInstance(this).switchToBackgroundMode();
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Skipped while isShowInterstitial is set, as in onStart and onStop; pending analytics are
		// sent either way.
		if (!isShowInterstitial) {
			IxmenoAds.onDestroy();
		}
		EventCollector.tryToSendGA();
		super.onDestroy();
	}

	// ////////////////////
	// Initialisation
	// ////////////////////
	/**
	 * Инициализация кнопки Включить/Выключить в верхнем углу
	 */

	private void initWifiButton() {
		// The view is looked up only once; the activity registers itself with the WifiStateUnit
		// singleton so that OnStateChanged gets Wi-Fi changes.
		if (oWifiBtnUnited == null)
			oWifiBtnUnited = (IxmenoWifiButtonUnited) findViewById(R.id.btn_wifi_united);

		mInfoNetworkView = findViewById(R.id.ll_info_network);
		mNetworkTextView = (TextView) findViewById(R.id.txt_network);

		WifiStateUnit.getInstance(this).addCallback(this);
	}

	private void initStartListView() {
	}

	/**
	 * ВЫХОД
	 */
	private void exit() {
		// Same ad check as back press. Only when no closing interstitial is shown is the network
		// notification removed and the activity finished.
		if (!adsHelper.showIntAdAtFinish()) {
			com.ixmeno.lib.exchange.common.Notifications.suppressNotify(this, NetworkNotificationsUnit.NOTIFY_ID);
			finish();
		}
	}

	/**
	 * показать дисклаймер
	 */
	@SuppressLint("NewApi")
	public void openActivityDisclaimer(boolean showAtNotify, String extras) {

		// With showAtNotify the disclaimer is a plain screen, reached after the ad check and with
		// a scene transition on API 16 and up. Otherwise it opens for a result without the ad
		// check, so onActivityResult can close the app if it is declined. The "extra_tag" value is
		// passed on both paths.
		if (showAtNotify) {
			if (!adsHelper.showIntAdAtTransfer(DisclaimerActivity.class, null)) {
				sActivityForLaunch = "DisclaimerActivity.class";
				Intent intentDisclaimer = new Intent(this, DisclaimerActivity.class);
				if (Build.VERSION.SDK_INT >= 16) {
					intentDisclaimer.putExtra("extra_tag", extras);
					startActivity(intentDisclaimer, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
				} else {
					intentDisclaimer.putExtra("extra_tag", extras);
					startActivity(intentDisclaimer);
				}
			}
		} else {

			Intent intentDisclaimer = new Intent(this, DisclaimerActivity.class);
			intentDisclaimer.putExtra("extra_tag", extras);
			this.startActivityForResult(intentDisclaimer, REQ_DISCLAIMER);
		}
	}

	/**
	 * создание интенда для запуска активити Сети
	 */
	@SuppressLint("NewApi")
	private void openActivityNetworks(boolean showadAtStart, String tag) {
		// Shared pattern of the open* methods: when showIntAdAtTransfer returns true, this method
		// starts nothing itself. overridePendingTransition must directly follow startActivity to
		// affect that transition.
		if (!adsHelper.showIntAdAtTransfer(NetworksActivity.class, tag)) {
			sActivityForLaunch = "NetworksActivity.class";
			Intent intMap = new Intent(PortalActivity.this, NetworksActivity.class);
			intMap.putExtra(TAG_SHOWAD, showadAtStart);
			if (Build.VERSION.SDK_INT >= 16) {
				startActivity(intMap);
				overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left);
			} else {
				startActivity(intMap);
				overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left);
			}
		}
	}

	/**
	 * создание интенда для запуска активити Скорость
	 */
	@SuppressLint("NewApi")
	private void openActivitySpeedTest(boolean showadAtStart, String tag) {
		if (!adsHelper.showIntAdAtTransfer(SpeedTestActivity.class, tag)) {
			sActivityForLaunch = "SpeedTestActivity.class";
			Intent intspeed = new Intent(PortalActivity.this, SpeedTestActivity.class);
			intspeed.putExtra(TAG_SHOWAD, showadAtStart);
			if (Build.VERSION.SDK_INT >= 16) {
				startActivity(intspeed);
				overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left);
			} else {
				startActivity(intspeed);
				overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left);
			}
		}
	}

	/**
	 * создание интенда для запуска активити Статистика
	 */
	@SuppressLint("NewApi")
	private void openActivityStatistics(boolean showadAtStart, String tag) {
		// Here only the API 16+ branch sets the slide animation; older versions use the default
		// transition.
		if (!adsHelper.showIntAdAtTransfer(StatisticsActivity.class, tag)) {
			sActivityForLaunch = "StatisticsActivity.class";
			Intent intstat = new Intent(PortalActivity.this, StatisticsActivity.class);
			intstat.putExtra(TAG_SHOWAD, showadAtStart);
			if (Build.VERSION.SDK_INT >= 16) {
				startActivity(intstat);
				overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left);
			} else {
				startActivity(intstat);
			}
		}
	}

	/**
	 * создание интенда для запуска активити Карты
	 */
	@SuppressLint("NewApi")
	private void openActivityMap(boolean showadAtStart, String tag) {
		// The map needs Google Play services. When they are missing, checkGooglePlayOk may show an
		// error dialog and nothing is launched.
		if (!checkGooglePlayOk(this)) {

		} else {
			if (!adsHelper.showIntAdAtTransfer(MainMapActivity.class, tag)) {
				sActivityForLaunch = "MainMapActivity.class";
				Intent intMap = new Intent(PortalActivity.this, MainMapActivity.class);
				intMap.putExtra(TAG_SHOWAD, showadAtStart);
				if (Build.VERSION.SDK_INT >= 16) {
					startActivity(intMap);
					overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left);
				} else {
					startActivity(intMap);
					overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left);
				}
			}
		}
	}

	/**
	 * A code of 0 (ConnectionResult.SUCCESS) means the services are usable. For any other code, a
	 * resolution dialog is shown only when the error is user-recoverable, and the method returns
	 * false in both cases.
	 */
	public boolean checkGooglePlayOk(Activity oActivity) {
		int nErrorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(oActivity);
		Log.d("gplay services:" + nErrorCode);
		boolean result = false;
		if (nErrorCode != 0) {
			if (GooglePlayServicesUtil.isUserRecoverableError(nErrorCode))
				GooglePlayServicesUtil.showErrorDialogFragment(nErrorCode, this, 0);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * создание интенда для запуска активити Виджеты
	 */
	@SuppressLint("NewApi")
	private void openActivityWidgets(boolean showadAtStart, String tag) {
		// Starts the widgets screen with a scene transition bundle on API 16 and up.
		if (!adsHelper.showIntAdAtTransfer(WidgetsActivity.class, tag)) {
			sActivityForLaunch = "WidgetsActivity.class";
			Intent intentWidgets = new Intent(PortalActivity.this,
					WidgetsActivity.class);
			intentWidgets.putExtra(TAG_SHOWAD, showadAtStart);
			if (Build.VERSION.SDK_INT >= 16) {
				startActivity(
						intentWidgets,
						ActivityOptionsCompat.makeSceneTransitionAnimation(this)
								.toBundle());
			} else
				startActivity(intentWidgets);
		}
	}

	/**
	 * создание интенда для запуска гугл плей
	 */
	private void openActivityMarket() {
		// Started for a result so that a successful purchase reaches buyCandy through REQ_MARKET.
		sActivityForLaunch = "PurchaseNoAdvActivity.class";
		Intent marketInt = new Intent(PortalActivity.this, PurchaseNoAdvActivity.class);
		startActivityForResult(marketInt, REQ_MARKET);
	}

	/**
	 * getLaunchIntentForPackage returns null for a package that is not installed; throwing
	 * NameNotFoundException sends that case to the same fallback. The fallback opens the store
	 * page and records an install event.
	 */
	private void openActivityAmigo() {
		PackageManager manager = getPackageManager();
		try {
			sActivityForLaunch = "ru.mail.amigo";
			Intent i = manager.getLaunchIntentForPackage(sActivityForLaunch);
			if (i == null)
				throw new PackageManager.NameNotFoundException();
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(i);
		} catch (PackageManager.NameNotFoundException e) {
			Intent amigoInt = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.mail.amigo&referrer=utm_source%3Dosminoban1"));
			sActivityForLaunch = "https://play.google.com/store/apps/details?id=ru.mail.amigo&referrer=utm_source%3Dosminoban1";
			startActivity(amigoInt);
			EventCollector.createEventInstallApp("ru.mail.amigo");
		}
	}

	private void openActivityWifiSpot() {
		openStartAppsPackagename("com.ixmeno.wifispot");
	}

	private void openActivityWADAWifiSpot() {
		openStartAppsPackagename("vn.wada.utilities.wifispot");
	}

	/**
	 * Three tiers: launch the installed package; otherwise open its page in the store app through
	 * an explicit component; if that app is missing, open the web page instead. For package "a.b",
	 * the referrer part "utm_source%3D...%26utm_medium%3Dportal" decodes to "utm_source=<own
	 * package>&utm_medium=portal". The install event is logged for both fallbacks.
	 */
	private void openStartAppsPackagename(String packagename) {
		PackageManager manager = getPackageManager();
		try {
			sActivityForLaunch = packagename;
			Intent i = manager.getLaunchIntentForPackage(sActivityForLaunch);
			if (i == null)
				throw new PackageManager.NameNotFoundException();
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(i);
		} catch (PackageManager.NameNotFoundException e) {
			try {
				Intent oIntentspot = new Intent(Intent.ACTION_VIEW);
				oIntentspot.setData(Uri.parse("market://details?id=" + packagename + "&referrer=utm_source%3D" + getPackageName() + "%26utm_medium%3Dportal"));
				oIntentspot.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// must set
				oIntentspot.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
				startActivity(oIntentspot);
			} catch (android.content.ActivityNotFoundException ee) {
				// google market not installed - open the store page in a browser
				Intent oIntentspot = new Intent(Intent.ACTION_VIEW);
				oIntentspot.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + packagename + "&referrer=utm_source%3D" + getPackageName() + "%26utm_medium%3Dportal"));
				oIntentspot.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(oIntentspot);
			}
			EventCollector.createEventInstallApp(packagename);
		}
	}

	/**
	 * Same launch-or-store pattern; the fallback URL carries this app's package name with
	 * "_splink" appended as referrer source.
	 */
	private void openActivityWadaBrowser() {
		PackageManager manager = getPackageManager();
		try {
			sActivityForLaunch = "vn.wada.browser";
			Intent i = manager.getLaunchIntentForPackage(sActivityForLaunch);
			if (i == null)
				throw new PackageManager.NameNotFoundException();
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(i);
		} catch (PackageManager.NameNotFoundException e) {
			sActivityForLaunch = "https://play.google.com/store/apps/details?id=vn.wada.browser&referrer=utm_source%3D" + getApplicationContext().getPackageName() + "_splink";
			Intent wadaBrowserInt = new Intent(Intent.ACTION_VIEW, Uri.parse(sActivityForLaunch));
			startActivity(wadaBrowserInt);
			EventCollector.createEventInstallApp("vn.wada.browser");
		}
	}

	// ////////////////////////////////
	// StartList
	// ////////////////////////////////

	/**
	 * удалить иконку
	 *
	 * @param link
	 */
	private void removeIconFromStartList(String link) {
		if (oStartListUnited != null)
			oStartListUnited.removeIcon(link);
	}

	/**
	 *
	 * показать/скрыть кнопку отключения рекламы
	 *
	 * @param show
	 */
	public void adBlockButton(boolean show) {
		// true shows the button, false removes it from the layout.
		if (show) {
			oAdblockButton.setVisibility(View.VISIBLE);

		} else {
			oAdblockButton.setVisibility(View.GONE);
		}
	}

	/**
	 *
	 * запуск приложения по пакете нейму (нужно добавить ActivityNotFoundException
	 * на случай, если запускающий нажмет на иконку приложения сам, а приложение уже удалено
	 *
	 */
	@Override
	public void launchPackage(DragListItem item) {
		Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(item.getLink());
		// The analytics event is sent before the launch and only when Google Analytics is enabled.
		if (SettingsCommon.bUseGoogleAnalytics)
			EventCollector.createGAEvent("magic_buttons", "click app", item.getLink(), 1L);
		startActivity(LaunchIntent);
	}

	/**
	 * запуск активити из списка
	 */
	@Override
	public void launchActivity(DragListItem item) {
		// Items with an empty link are ignored. The event label is sActivityForLaunch as left by
		// the open* call just made.
		if (!item.getLink().isEmpty()) {
			handleStartActivity(item.getLink(), false, null);
			EventCollector.createGAEvent("magic_buttons", "click activity", sActivityForLaunch, 1L);
		}
	}

	/**
	 * Maps a link keyword to its opener. For example, "speedtest" calls openActivitySpeedTest with
	 * the given flag and tag. "ar" does nothing, the external-app keywords ignore both arguments,
	 * and "guide" opens the disclaimer as a plain screen. An unknown keyword only shows a toast
	 * when debug logging is on.
	 */
	private void handleStartActivity(String link, boolean showadAtStart, String tag) {
		if (link.equals("networks")) {
			openActivityNetworks(showadAtStart, tag);
		} else if (link.equals("map")) {
			openActivityMap(showadAtStart, tag);
		} else if (link.equals("ar")) {

		} else if (link.equals("speedtest")) {
			openActivitySpeedTest(showadAtStart, tag);
		} else if (link.equals("statistics")) {
			openActivityStatistics(showadAtStart, tag);
		} else if (link.equals("amigo")) {
			openActivityAmigo();
		} else if (link.equals("wada_browser")) {
			openActivityWadaBrowser();
		} else if (link.equals("wifispot")) {
			openActivityWifiSpot();
		} else if (link.equals("wada_wifispot")) {
			openActivityWADAWifiSpot();
		} else if (link.equals("widgets")) {
			openActivityWidgets(showadAtStart, tag);
		} else if (link.equals("guide")) {
			openActivityDisclaimer(true, "help");
		} else if (SettingsCommon.toLog)
			Toast.makeText(this, "No activity for this action", Toast.LENGTH_SHORT)
					.show();
	}

	// вызов диалога выбора иконки для добавления на списот быстрых запусков
	/**
	 * Вызов диалога выбора иконки
	 */
	@Override
	public void launchDialog(ArrayList<DragListItem> items) {
		// Any exception from building or showing the fragment is caught and dropped, so the dialog
		// simply does not appear; show() throws IllegalStateException when called after
		// onSaveInstanceState.
		try {
			FragmentManager oFragmentManager = getSupportFragmentManager();
			ChooseIconDialogFragment choosePackageDialogFragment = ChooseIconDialogFragment
					.newInstance(items);
			choosePackageDialogFragment.show(oFragmentManager, CHOOSE_ICON_DIALOG_FRAGMENT_TAG);
		} catch (Exception e) {
		}
	}

	/**
	 * Добавление иконки на список быстрых запусков
	 */
	public void addApplicationToBar(DragListItem oDragListItem) {
		oStartListUnited.addItem(oDragListItem);
	}

	/**
	 * Hides the banner and the ad-block button. It also sets isShowInterstitial, so the lifecycle
	 * methods skip their IxmenoAds calls until onStop clears it. It is called from buyCandy and,
	 * after a purchase, from every onResume.
	 */
	private void removeAdv() {
		adsHelper.hideBanner();
		isShowInterstitial = true;
		oAdblockButton.setVisibility(View.GONE);

	}

	// //////////
	// WifiState callbacks
	// //////////
	@Override
	public void OnNetworkStateChanged(String sSSID, String sBSSID, ServiceConstants.ENetworkState eState, int nRSSI) {
	}

	/**
	 * Any Wi-Fi state change retries the interstitial load, but only when none is loaded, a
	 * connection exists and the startup load has finished. On WS_CONNECTED the SSID is read from
	 * WifiManager with its surrounding quotes stripped: "\"Home\"" becomes "Home". It is shown in
	 * bold with the color resource inserted as a decimal int. Other states leave the network row
	 * as it is.
	 */
	@Override
	public void OnStateChanged(ServiceConstants.EWifiState eState) {
		if (adsHelper != null) {
			if (!adsHelper.isIntLoaded() && (ConnectivityUnit.hasConnected(this)) && (!isIntLoadingWhileStart)) {
				adsHelper.loadInterstirial(false, false);
				isIntLoadingWhileStart = false;
				Log.d("interstitial loaded on state changed");
			}
		}

		switch (eState) {
			case WS_CONNECTED:
				String ssid = null;
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (networkInfo.isConnected()) {
					// Wifi is connected
					final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
						ssid = wifiInfo.getSSID().replace("\"", "");
					}
				}
				if (!TextUtils.isEmpty(ssid)) {
					String text = String.format(Locale.getDefault(),
							"<font color=%d style=bold><b>%s</b></font>",
							getResources().getColor(R.color.main_network_color_new),
							ssid);
					mNetworkTextView.setText(Html.fromHtml(text));
					mInfoNetworkView.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void OnAuthenticationError(String sSSID, String sBSSID) {

	}

	// ///NEW DESIGN FUNCTIONS/////
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// Dispatches on the string resource id of the tapped drawer item, not on its position;
		// each screen opens with the tag "activity", and the AR item does nothing.
		if (oDrawerFragment != null) {
			int nItemId = oDrawerFragment.getItemId(position);

			if (nItemId == R.string.portalmenu_title_map) {
				openActivityMap(false, "activity");
			} else if (nItemId == R.string.button_ar) {
				// AR item does nothing
			} else if (nItemId == R.string.portalmenu_title_meneger) {
				openActivityNetworks(false, "activity");
			} else if (nItemId == R.string.purchase_no_adv) {
				openActivityMarket();
			} else if (nItemId == R.string.prefs_info_disclaimer) {
				openActivityDisclaimer(false, "activity");
			} else if (nItemId == R.string.prefs_widgets) {
				openActivityWidgets(false, "activity");
			} else if (nItemId == R.string.prefs_exit) {
				exit();
			} else if (nItemId == R.string.portalmenu_title_speedtest) {
				openActivitySpeedTest(false, "activity");
			} else if (nItemId == R.string.statistics_header) {
				openActivityStatistics(false, "activity");
			} else if (nItemId == R.string.menu_settings) {
				openSettings();
			}
		}
	}

	private void openSettings() {
		Intent i = new Intent(PortalActivity.this, SettingsActivity.class);
		startActivity(i);
	}

	/**
	 * Debug text of the form "Bundle{ key => value; ... }Bundle". With one key "a" holding 1, the
	 * result is "Bundle{ a => 1; }Bundle". A null bundle returns a fixed marker.
	 */
	public static String bundle2string(Bundle bundle) {
		if (bundle == null) {
			return "HUI";
		}
		String string = "Bundle{";
		for (String key : bundle.keySet()) {
			string += " " + key + " => " + bundle.get(key) + ";";
		}
		return string + " }Bundle";
	}

	// ////////////////////////////////////////////////// Кликабельные элементы
	private boolean handlingNotification = false;
	private String notifyActivityLink;
	private boolean notifyActivityAd;
	/**
	 * True once state has been restored; onPostCreate reads it to avoid showing the startup
	 * screens again.
	 */
	private boolean bStateSaved = false;
	/**
	 * Set when the notification asked for an interstitial (act_pend_ad1) and cleared after the
	 * stored target has been opened.
	 */
	private boolean bStartFromNotification = false;

	/**
	 * Tag passed to handleStartActivity for the notification target.
	 */
	private String handleNotification_where = "";

	/**
	 * обработчик клика по нотификейшену
	 */
	private void handleNotificationClickAndAds() {
		Bundle oExtras = getIntent().getExtras();
		Log.d("TESTSTS 5 " + bundle2string(oExtras));
		if (oExtras != null) {

			boolean bShowStartIntFromNotification = false;
			if (oExtras.getBoolean("act_pend_ad1")) {
				// show interstitial after notification opening
				bShowStartIntFromNotification = true;
				bStartFromNotification = true;
			}

			String sEventName = oExtras.getString("act_pend_id");
			if (sEventName != null && !sEventName.isEmpty()) {
				String sLink = oExtras.getString("act_pend_link");

				if (SettingsCommon.toLog) {
					Toast.makeText(this, "DEBUG: handle notification click:\nname = " + sEventName + " link = " + sLink, Toast.LENGTH_SHORT).show();
				}
				handlingNotification = true;

				EventCollector.createEvent("urg." + sEventName, "open_" + sLink, Dates.getTimeNow());
				if (sLink != null && !sLink.isEmpty()) {
					if (sLink.contains("activity://")) {
						// Only notifications with the id "toolbar_click" also send an analytics
						// event, labelled with the bare keyword.
						if (sEventName.equals("toolbar_click")) {
							EventCollector.createGAEvent(sEventName, sLink.replace("activity://", ""), null, 0L);
						}
						String sWhere = oExtras.getString(NOTIFICATION_EXTRAS_TAG);
						if (sWhere != null && !sWhere.isEmpty()) {
							handleNotification_where = sWhere;
						} else {
							handleNotification_where = "notification_server";
						}
						notifyActivityLink = sLink.replace("activity://", "");
						notifyActivityAd = bShowStartIntFromNotification;
					} else {
						Uri uri = Uri.parse(sLink);
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, uri));
						} catch (ActivityNotFoundException e) {
							if (SettingsCommon.toLog)
								Toast.makeText(this, "DEBUG: Activity not found", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
	}

	private Animation oAnimation = null;
	private Toolbar oToolbar;

	/**
	 * Plays the closing animation of the rating row and removes the row from the layout when it
	 * ends.
	 */
	private void endRateAnimation() {
		oAnimation = AnimationUtils.loadAnimation(this,
				R.anim.rate_container_anim_end);
		oAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				rateLayout.setVisibility(View.GONE);
			}
		});
		rateLayout.startAnimation(oAnimation);
	}

	/**
	 * Opens this app's own store page through the market: scheme. If no app handles it, the
	 * ActivityNotFoundException is ignored and nothing opens, but bRateShown stays set.
	 */
	private void rateUs() {
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

		try {
			SettingsCommon.bRateShown = true;
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {}
	}

	/**
	 * ACTION_SENDTO with a mailto URI offers only email apps, shown through a chooser with the
	 * report-problem subject.
	 */
	private void mailFeedback() {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", "feedback@support.example", null));

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.rate_dialog_report_problem));
		startActivity(Intent.createChooser(emailIntent, "Email"));
	}

	private Animation portalMenuAnim = null;

	/**
	 * Binds the three shortcut buttons; each click logs a "click_activity_new_design" event and
	 * then opens its screen with the tag "activity" and no start ad.
	 */
	private void initPortalListMenu() {
		LinearLayout btn_popupmenu_map = (LinearLayout) findViewById(R.id.btn_portalmenu_map);
		btn_popupmenu_map.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EventCollector.createGAEvent("magic_buttons",
						"click_activity_new_design", "MainMapActivity", 0L);
				openActivityMap(false, "activity");
			}
		});

		LinearLayout btn_popupmenu_manager = (LinearLayout) findViewById(R.id.btn_portalmenu_manger);
		btn_popupmenu_manager.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EventCollector.createGAEvent("magic_buttons",
						"click_activity_new_design", "NetworksActivity", 0L);
				openActivityNetworks(false, "activity");
			}
		});

		LinearLayout btn_popupmenu_speed = (LinearLayout) findViewById(R.id.btn_portalmenu_speed);
		btn_popupmenu_speed.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EventCollector.createGAEvent("magic_buttons",
						"click_activity_new_design", "SpeedTestActivity", 0L);
				openActivitySpeedTest(false, "activity");
			}
		});
	}

	private void startMenuAnim(final LinearLayout layout) {
		portalMenuAnim = AnimationUtils.loadAnimation(this,
				R.anim.rate_container_anim_end);
		portalMenuAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				layout.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}
		});
		layout.startAnimation(portalMenuAnim);
	}

	@SuppressWarnings("unused")
	private class DownloadARLibraryReceiver extends ResultReceiver {

		public DownloadARLibraryReceiver(Handler handler) {
			super(handler);
		}

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);

			// 2 - progress, 1 - complete, 0 - error
			if (resultCode == 2) {
				int progress = resultData.getInt("progress");
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(PortalActivity.this);
					mProgressDialog.setMessage(getString(R.string.download_ar_lib_title));
					mProgressDialog.setIndeterminate(true);
					mProgressDialog
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setCancelable(true);
				}
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setProgress(progress);
			} else if (resultCode == 1) {
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				File file = new File(
						ARWikitudeNoLibHelper
								.PATH_TO_WIKITUDE_LIB(getApplicationContext()));
				if (file.exists()) {
					if (ARWikitudeNoLibHelper
							.checkAndLoad(getApplicationContext())) {
						startActivity(new Intent(getApplicationContext(),
								ARWikitudeActivity.class));
					}
				} else
					Toast.makeText(getApplicationContext(),
							getString(R.string.ar_error_server),
							Toast.LENGTH_SHORT).show();
			} else if (resultCode == 0) {
				if (mProgressDialog != null)
					mProgressDialog.dismiss();

				Toast.makeText(
						getApplicationContext(),
						"Download error: " + resultData.getString("error"),
						Toast.LENGTH_LONG).show();

				// make clean
				ARWikitudeNoLibHelper
						.deleteLibrary(getApplicationContext());
			}
		}
	}

}

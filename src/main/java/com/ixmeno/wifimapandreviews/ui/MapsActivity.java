/*
 * Runs the main map screen, with a navigation drawer, a search action and an offline-maps menu
 * item, and acts as a switchboard of local broadcasts. It sends drawer, search and bubble events
 * out to other components and handles drawer, subscription, rating and offline-download requests
 * that come back. Two receivers follow separate lifecycles: the offline one is registered between
 * onStart and onStop, and the general one between onResume and onPause. Requests broadcast outside
 * those windows are not handled. After creation it decides whether to reload the regions list. It
 * also reports ad and loyalty events through EventCollector and records completed purchases in
 * shared preferences and SettingsCommon flags.
 */
package com.ixmeno.wifimapandreviews.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.SettingsCommon;
import com.ixmeno.lib.exchange.base.nezabudka.ACTIVITIES;
import com.ixmeno.lib.exchange.base.nezabudka.EventCollectorBase;
import com.ixmeno.lib.exchange.common.CompatUtils;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.UICommander;
import com.ixmeno.lib.exchange.loyalty.LoyaltyManager;
import com.ixmeno.lib.exchange.updating.Updater;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.WifiApplication;
import com.ixmeno.wifimapandreviews.db.DbRegions;
import com.ixmeno.wifimapandreviews.model.Point;
import com.ixmeno.wifimapandreviews.model.Region;
import com.ixmeno.wifimapandreviews.offlining.OfflineRegionDownloadFragment;
import com.ixmeno.wifimapandreviews.offlining.OfflineSettingsFragment;
import com.ixmeno.wifimapandreviews.offlining.RegionsDownloader;
import com.ixmeno.wifimapandreviews.offlining.SubscribeDialogFragment;
import com.ixmeno.wifimapandreviews.purchase.PurchaseNoAdvActivity;
import com.ixmeno.wifimapandreviews.purchase.PurchaseSubscriptionActivity;
import com.ixmeno.wifimapandreviews.utils.SimpleDataWifi;

import jp.wasabeef.blurry.Blurry;

/**
 * Implements the loyalty event and purchase callbacks, the search text callbacks and the offline
 * settings callback. The ad lifecycle hooks it overrides come from AdsActivity.
 */
public class MapsActivity extends AdsActivity implements LoyaltyManager.LoyaltyEventsListener, LoyaltyManager.LoyaltyPurchaseListener, SearchView.OnQueryTextListener, OfflineSettingsFragment.OfflineModeChangeListener
{
	/**
	 * Request codes passed to startActivityForResult for the no-ads purchase screen and the
	 * subscription screen. onActivityResult matches on them to unlock features.
	 */
	public static final int REQ_SEND_PAY = 1688;
	public static final int REQ_SEND_PAY_SUB = 1699;

	private static final boolean DEBUG = false;
	public static final int REQ_LOCATION = 1654;
	
	private final boolean shouldShowAdOnTransit = false;
	
	private DrawerLayout oDrawerLayout;
	private ActionBarDrawerToggle oDrawerToggle;
	private BroadcastReceiver oReceiver;
	private BroadcastReceiver offlineReceiver;
	private MenuItem searchItem;
	private boolean toFinish = false;
	/**
	 * Pending navigation to run after an ad, one of the ACT_ constants. getAdLabel reads it to
	 * name ad events, and performAction consumes it once an ad fails or closes.
	 */
	private int action = ACT_NOTHING;
	private boolean isAdClicked = false;
	/**
	 * Time at which the current interstitial opened. It stays 0 until the first onAdOpened, and
	 * while it is 0 the logged durations fall back to 1.
	 */
	private long nTS_AdOpen;
	
	private LoyaltyManager lm;
	/**
	 * Intent that performAction launches when action is ACT_SPEED or ACT_POINT.
	 */
	private Intent toStartIntent;
	private ImageView backImage;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private static final int ACT_NOTHING = 0;
	private static final int ACT_SPEED = 1;
	private static final int ACT_POINT = 2;

	/**
	 * Broadcasts a request that offlineReceiver turns into a stop-download confirmation dialog.
	 * Nothing happens unless this activity is between onStart and onStop.
	 */
	public static void sendLocalNotificationAskToStopDownload(String sId)
	{
		Intent i = new Intent("com.ixmeno.offline.askstop");
		i.putExtra("region_id", sId);
		WifiApplication.sendLocalBroadcast(i);
	}

	/**
	 * Logs where the interest came from, then broadcasts a request that oReceiver turns into the
	 * subscribe dialog. That only happens while the activity is resumed.
	 */
	public static void sendLocalNotificationAskSubscription(String type)
	{
		EventCollector.createGAEvent("purchases", "subsc_offline_vip", "interested_from_" + type, 1L);
		Intent i = new Intent("com.ixmeno.subscription.ask");
		WifiApplication.sendLocalBroadcast(i);
	}

	/**
	 * Logs the purchase intent and broadcasts a request that oReceiver answers by opening the
	 * subscription purchase screen.
	 */
	public static void sendLocalNotificationStartSubscription()
	{
		EventCollector.createGAEvent("purchases", "subsc_offline_vip", "want_to_purchase", 1L);
		Intent i = new Intent("com.ixmeno.subscription.start");
		WifiApplication.sendLocalBroadcast(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);

		oDrawerLayout = findViewById(R.id.drawer_layout);
		backImage = findViewById(R.id.blur_container);

		checkPlayServices();
		lm = LoyaltyManager.getInstance(getApplicationContext());

        // The drawer toggle is wired only when an action bar exists. Without one, oDrawerToggle
        // stays null and the drawer opens only through DrawerLayout itself or the open_drawer
        // broadcast.
        ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			bar.setDisplayHomeAsUpEnabled(true);
			oDrawerToggle = new ActionBarDrawerToggle(this, oDrawerLayout, R.string.home_navigation_drawer_open, R.string.home_navigation_drawer_close)
			{
				/** Called when a drawer has settled in a completely closed state. */
				public void onDrawerClosed(View view)
				{
					// Rebuilding the options menu each time the drawer settles lets
					// onCreateOptionsMenu refresh the offline icon from the current subscription
					// flag. The broadcast lets other components react to the drawer state.
					supportInvalidateOptionsMenu();

					WifiApplication.sendLocalBroadcast("com.ixmeno.intents.drawer_closed");
				}

				/** Called when a drawer has settled in a completely open state. */
				public void onDrawerOpened(View drawerView)
				{
					supportInvalidateOptionsMenu();

					WifiApplication.sendLocalBroadcast("com.ixmeno.intents.drawer_opened");
				}
			};
			oDrawerToggle.setDrawerIndicatorEnabled(true);
			// Set the drawer toggle as the DrawerListener
			oDrawerLayout.addDrawerListener(oDrawerToggle);
			// syncState aligns the indicator with whether the drawer is already open, for example
			// after recreation.
			oDrawerToggle.syncState();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null)
		{
			String sAction = intent.getAction();
			String sType   = intent.getStringExtra("type");
			// Notification clicks are told apart by intent action. Any other action goes to
			// Updater.
			if("com.ixmeno.loyalty.notif.clicked".equals(sAction))
				EventCollector.createGAEvent("loyalty", "notifications", "shown_" + sType, 0L);
			else if("offlining.notif.clicked".equals(sAction))
			{
				EventCollector.createGAEvent("offline", "notifications", "click_" + sType + "_" + intent.getStringExtra("region_id"), 0L);
				// The offline settings dialog opens 1500 ms later rather than at once. The Handler
				// uses the main thread's looper because onPostCreate runs there.
				new Handler().postDelayed(MapsActivity.this::openOfflineDialog, 1500);
			}
			else
				Updater.evaluateIntent(this, intent); // the update notification's actions
		}

		// Reload the regions list when it is older than 30 days or too small
		ExchangeCommander.execute(() -> {
			DbRegions dbRegions = DbRegions.getInstance(getApplicationContext());
			// 2592000000 ms is 30 × 86,400,000. A list last loaded 31 days ago, or one holding
			// only 19 regions, therefore triggers a reload; otherwise the offline check runs
			// directly.
			boolean bLoadData = DbRegions.getLastTimeLoaded() < Dates.getTimeNow() - 2592000000L || dbRegions.getSize() < 20;
			if(bLoadData)
				downloadRegionsData();
			else
				checkOfflineRegionData();
		});
	}


	private void downloadRegionsData()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixmeno.regions.list_load.finish");
		intentFilter.addAction("com.ixmeno.regions.list_load.fail");

		// One-shot receiver: it unregisters on the first finish or fail broadcast, so every later
		// load needs a fresh registration. It is registered before the load starts, so a result
		// sent right away still arrives.
		LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver()
		{
			@Override public void onReceive(Context context, Intent intent)
			{
				LocalBroadcastManager.getInstance(MapsActivity.this).unregisterReceiver(this);
				String action = intent.getAction();
				if(action == null)
					return;
				switch(action)
				{
					case "com.ixmeno.regions.list_load.finish":
						// On success the offline check runs through ExchangeCommander, the same
						// path taken when no reload was needed. A failure only drops the receiver.
						ExchangeCommander.execute(() -> checkOfflineRegionData());
						break;
					case "com.ixmeno.regions.list_load.fail":
						break;
				}
			}
		}, intentFilter);

		DbRegions.getInstance(getApplicationContext()).loadDatabaseFromServer();
	}

	private void openDrawer()
	{
		oDrawerLayout.openDrawer(GravityCompat.START);
	}

	private void closeDrawer()
	{
		oDrawerLayout.closeDrawers();
	}

	private boolean isDrawerOpened()
	{
		return oDrawerLayout.isDrawerOpen(GravityCompat.START);
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it does not, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices()
	{
		// Returns false for every non-success status, whether or not a dialog was shown. A dialog
		// appears only for errors the user can resolve.
		GoogleApiAvailability oApi = GoogleApiAvailability.getInstance();
		int nStatus = oApi.isGooglePlayServicesAvailable(this);
		if (nStatus != ConnectionResult.SUCCESS)
		{
			if (oApi.isUserResolvableError(nStatus))
			{
				oApi.getErrorDialog(this, nStatus, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		EventCollectorBase.createEventActivityOpen(ACTIVITIES.ACT_PORTAL);

		checkStartRateApp();
		initOfflineReceiver();

		lm.addListener(this);
		// The loyalty check runs 2000 ms after start. The guard keeps it from touching an activity
		// that was destroyed or began finishing during the delay.
		new Handler().postDelayed(() -> {
			
			if(isDestroyed() || isFinishing())
				return;
			
			lm.checkIsCircus(MapsActivity.this);
				
		}, 2000);
	}

	@Override
	public void onStop()
	{
		// Unregistering here mirrors the registration in onStart, so offline and loyalty events
		// reach this activity only while it is started.
		deinitOfflineReceiver();
		lm.removeListener(this);
		
		super.onStop();
	}

	private void initOfflineReceiver()
	{
		offlineReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The show action opens the offline settings dialog, show_offer opens the download
				// offer for the region id in the extra, and askstop asks before stopping that
				// region's download.
				if(action.equals("com.ixmeno.offline.show"))
				{
					openOfflineDialog();

				}else if(action.equals("com.ixmeno.offline.show_offer"))
				{
					openOfflineRegionDialog(intent.getStringExtra("region_id"));

				}else if("com.ixmeno.offline.askstop".equals(action))
				{
					String sRegion = intent.getStringExtra("region_id");
					askStopRegionDownload(sRegion);
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixmeno.offline.show");
		intentFilter.addAction("com.ixmeno.offline.show_offer");
		intentFilter.addAction("com.ixmeno.offline.askstop");

		// Registered through the application context's LocalBroadcastManager, which is the same
		// instance deinitOfflineReceiver unregisters from.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(offlineReceiver, intentFilter);
	}
	
	private void askStopRegionDownload(String sId)
	{
		// The region is looked up here only to fill in the dialog's message text.
		Region region = DbRegions.getInstance(WifiApplication.getContext()).getItemById(sId);
		
		new AlertDialog.Builder(this)
		//set message and title
		.setTitle(R.string.offline_download_cancel_ask)
		.setMessage(String.format(CompatUtils.getString(R.string.offline_download_cancel_ask_message), region.getNameLoc()))
		.setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
			
			dialog.dismiss();
			
			// The region is read again on confirmation because its state may have changed while
			// the dialog was open. The stop is sent only if the region is still loading or
			// scheduled.
			Region current = DbRegions.getInstance(WifiApplication.getContext()).getItemById(sId);
			if(current.isLoading() || current.isScheduledToLoad())
				RegionsDownloader.getInstance().stopRegion(sId);
		})
		.setNegativeButton(android.R.string.no, (dialog, which) -> {
			dialog.dismiss();
		})
		.create()
		.show();
	}
	
	private void deinitOfflineReceiver()
	{
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(offlineReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_search, menu);

		searchItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		if (searchView != null)
		{
			searchView.setOnQueryTextListener(this);
		}
		// Expanding the search action hides the map bubbles, and collapsing it shows them again.
		// Returning true lets the expand or collapse go ahead.
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
		{
			@Override
			public boolean onMenuItemActionExpand(MenuItem item)
			{
				WifiApplication.sendLocalBroadcast("com.ixmeno.intents.hide_bubbles");
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item)
			{
				WifiApplication.sendLocalBroadcast("com.ixmeno.intents.show_bubbles");
				return true;
			}
		});
		getMenuInflater().inflate(R.menu.menu_offline, menu);
		// The icon reflects SettingsCommon.bSubscrPurchased at the moment the menu is built. It
		// changes after a purchase only once the menu is rebuilt, for example when the drawer
		// opens or closes.
		menu.findItem(R.id.offline).setIcon(SettingsCommon.bSubscrPurchased ? R.drawable.ic_map_offline : R.drawable.ic_map_offline_non);
		
		// LoyaltyManager adds its own items to the same menu before the superclass call.
		lm.onCreateOptionsMenu(this, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home toggles the drawer and offline opens its dialog. Every item, including these two,
		// still reaches the superclass, whose result is returned.
		if (item.getItemId() == android.R.id.home)
		{
			if(isDrawerOpened())
				closeDrawer();
			else
				openDrawer();
		}
		else if(item.getItemId() == R.id.offline)
			openOfflineDialog();
		return super.onOptionsItemSelected(item);
	}

	private void checkStartRateApp()
	{
		// Runs through UICommander after a 15000 ms delay. An empty regions table skips the
		// prompt.
		UICommander.execute(() -> {
			DbRegions dbRegions = DbRegions.getInstance(getApplicationContext());
			if(dbRegions.getSize() == 0)
				return;

			SimpleDataWifi data = SimpleDataWifi.getInstance(getApplicationContext());
			// 600000 ms is ten minutes. An unrated user whose card was last shown 11 minutes ago
			// gets it requested again; one shown 5 minutes ago does not.
			if(data.getRateShownTS() < (Dates.getTimeNow() - 600000L) && !data.wasRated())
				WifiApplication.sendLocalBroadcast("com.ixmeno.cards.show_rate");

		}, 15000L);
	}

	@Override
	public void onPause()
	{
		// Captures a blurred snapshot of the whole drawer layout into backImage and shows it while
		// the activity is paused. onResume hides it again.
		Blurry.with(this).capture(oDrawerLayout).into(backImage);
		backImage.setVisibility(View.VISIBLE);
		
		// Paired with checkReceiverAndRegister in onResume, so drawer, search, subscription and
		// rating requests are handled only while resumed.
		unregisterReceiver();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		checkReceiverAndRegister();

		backImage.setVisibility(View.GONE);
	}

	private void checkReceiverAndRegister()
	{
		// When toFinish is set nothing is registered. unregisterReceiver acts only on a non-null
		// receiver.
		if(toFinish)
			return;
		
		// The receiver is built once and then re-registered on each resume after onPause removed
		// it.
		if (oReceiver == null)
			oReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
					if("com.ixmeno.intents.close_drawer".equals(action))
					{
						closeDrawer();

					}else if("com.ixmeno.intents.open_drawer".equals(action))
					{
						openDrawer();

					}else if("com.ixmeno.intents.hide_search".equals(action))
					{
						// searchItem is assigned in onCreateOptionsMenu. Collapsing it fires
						// onMenuItemActionCollapse, which broadcasts show_bubbles.
						searchItem.collapseActionView();

					}else if("com.ixmeno.subscription.ask".equals(action))
					{
						showSubscriptionDialog();

					}else if("com.ixmeno.subscription.start".equals(action))
					{
						startSubscription();

					}else if("com.ixmeno.cards.show_rate_if_needed".equals(action))
					{
						checkStartRateApp();
					}
				}
			};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixmeno.cards.show_rate_if_needed");
		intentFilter.addAction("com.ixmeno.intents.close_drawer");
		intentFilter.addAction("com.ixmeno.intents.open_drawer");
		intentFilter.addAction("com.ixmeno.intents.hide_search");
		intentFilter.addAction("com.ixmeno.subscription.ask");
		intentFilter.addAction("com.ixmeno.subscription.start");

		LocalBroadcastManager.getInstance(this).registerReceiver(oReceiver, intentFilter);
	}


	private void unregisterReceiver()
	{
		if (oReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(oReceiver);
	}

	@Override
	public void onBackPressed()
	{
		// Back is handled in order. A fragment is popped when more than one back-stack entry
		// exists; otherwise an open drawer is closed; otherwise NetworksListFragment gets a chance
		// to consume it; only then does the superclass act.
		if (getSupportFragmentManager().getBackStackEntryCount() > 1)
		{
			getSupportFragmentManager().popBackStack();
		} else if (isDrawerOpened())
		{
			closeDrawer();
		} else if (getSupportFragmentManager().findFragmentById(R.id.networksmaps) instanceof NetworksListFragment)
		{
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.networksmaps);
			// A false result means the fragment did not handle back, so the activity does.
			if(!((NetworksListFragment)fragment).onBackPressed())
				super.onBackPressed();
		}else
			super.onBackPressed();
	}

	@Override
	protected void onAdFailedToLoad(int errorCode)
	{
		// Each known code logs its own event, named by its label (timeout, failed, no ad,
		// network). Other codes log nothing, and the pending action runs either way.
		switch(errorCode)
		{
			case -1:
				EventCollector.createGAEvent("adv_v6__intE_timeout_main", "adv_v6", "int_adv_timeout", "adv_main", 1L);
				break;
				
			case 0:
				EventCollector.createGAEvent("adv_v6__intE_failed_main", "adv_v6", "int_adv_failed", "adv_main", 1L);
				break;
				
			case 1:
				EventCollector.createGAEvent("adv_v6__intE_no_ad_main", "adv_v6", "int_adv_no_ad", "adv_main", 1L);
				break;
				
			case 2:
				EventCollector.createGAEvent("adv_v6__intE_network_main", "adv_v6", "int_adv_network", "adv_main", 1L);
				break;
		}

		performAction();
	}

	@Override
	protected void onAdRequested()
	{
		// The label comes from getAdLabel, for example adv_main when no action is pending.
		EventCollector.createGAEvent("adv_v6__int_request_main", "adv_v6", "int_request", "adv_" + getAdLabel(), 0L);
	}

	@Override
	protected boolean onAdClosed()
	{
		// A close after a click is not logged, because onAdClicked already logged the duration.
		// For example, an ad opened at 10,000 ms and closed at 13,400 ms gives 3,400 / 1000 = 3
		// seconds.
		if (!isAdClicked)
		{
			long nDuration = (nTS_AdOpen != 0) ? (Dates.getTimeNow() - nTS_AdOpen)/1000L : 1;
			EventCollector.createGAEvent("adv_v6__int_close_main", "adv_v6", "int_adv_close", "adv_" + getAdLabel(), nDuration);
		}
		
		// Navigation that was waiting on the ad proceeds before the superclass handles the close.
		performAction();

		return super.onAdClosed();
	}

	@Override
	protected void onAdOpened()
	{
		// Reset for each new ad, so a click on an earlier ad does not suppress this ad's close
		// event.
		isAdClicked = false;
		nTS_AdOpen = Dates.getTimeNow();
		
		EventCollector.createGAEvent("adv_v6__int_show_main", "adv_v6", "int_adv_show", "adv_" + getAdLabel(), 0L);
	}

	@Override
	protected void onAdClicked()
	{
		isAdClicked = true;
		long nDuration = (nTS_AdOpen != 0) ? (Dates.getTimeNow() - nTS_AdOpen)/1000L : 1;
		
		EventCollector.createGAEvent("adv_v6__int_click_main", "adv_v6", "int_adv_click", "adv_" + getAdLabel(), nDuration);
	}

	@Override
	protected boolean isAdWaited()
	{
		return false;
	}

	
	/**
	 * Starts the saved intent only for ACT_SPEED or ACT_POINT. It clears action first, so a second
	 * fail or close callback cannot launch the intent twice.
	 */
	private void performAction()
	{
		switch(action)
		{
			case ACT_SPEED:
			case ACT_POINT:
				action = ACT_NOTHING;
				startActivityByIntent(toStartIntent);
				break;
		}
	}

	private void startActivityByIntent(Intent intent)
	{
		startActivity(intent);
	}
	
	public void openSpeedTestWithAd()
	{
		// isAdWaiting comes from AdsActivity. While it is true the call is ignored; otherwise the
		// speed test opens directly and action is left untouched.
		if(isAdWaiting)
			return;
		
		Intent intent = new Intent(MapsActivity.this, SpeedTestActivity.class);
		startActivityByIntent(intent);
	}
	
	public void openPointInfoWithAd(Point oPoint, float nZoom)
	{
		// Unlike the speed test, point info opens on an offline device even while an ad is
		// waiting. The extras carry the reviews mode, the point key, its state and the map zoom.
		if(isAdWaiting && ConnectionUnit.isNetworkConnected())
			return;
		
		Intent intent = new Intent(MapsActivity.this, SubActivity.class);
		intent.putExtra("act", "reviews");
		intent.putExtra("key", oPoint.getKey());
		intent.putExtra("point", oPoint.getState());
		intent.putExtra("zoom", nZoom);
		startActivityByIntent(intent);
	}

	
	private String getAdLabel()
	{
		// Supplies the suffix used in ad event labels.
		switch(action)
		{
			case ACT_SPEED:
				return "speedtest";
			case ACT_POINT:
				return "pointinfo";
		}
		return "main";
	}

	@Override
	public void onTimeToAttend()
	{

	}

	@Override
	public void onTimeToCircus()
	{
		// getCounterDaysLeft is read after the decrement, so with 4 days left the label is
		// from_5_to_4.
		int nDaysLeft = lm.getCounterDaysLeft();
		EventCollector.createGAEvent("loyalty", "loyalty_day_minus", "from_" + (nDaysLeft + 1) + "_to_" + nDaysLeft, 1L);
	}

	@Override
	public void onTimeToVIP()
	{
		// The dialog is shown only to users without a subscription. Any exception from showing it
		// is printed and dropped.
		if(!SettingsCommon.bSubscrPurchased)
			try {
				EventCollector.createGAEvent("loyalty", "loyalty_premium", "got_premium", 1L);
				DialogFragment dlg = DialogNoAdsFragment.newInstance();
				dlg.show(getSupportFragmentManager(), "vip");
			} catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	@Override
	public boolean canLoyaltyShow()
	{
		return true;
	}

	@Override
	public void onLoyaltyShow(DialogFragment dialog)
	{
		// The dialog passed in is replaced in every branch. Subscribers see the premium dialog,
		// VIP or no-ads buyers see the no-ads dialog, and everyone else sees the invite with the
		// counter, for example label info_counter_7_days for 7 days left.
		String sEvent = "info";
		String sLabel;
		if(SettingsCommon.bSubscrPurchased)
		{
			dialog = DialogPremiumFragment.newInstance();
			sLabel = "_premium";
		}
		else if(lm.isVIP() || SettingsCommon.bNoAdvPurchased)
		{
			dialog = DialogNoAdsFragment.newInstance();
			sLabel = "_noads";
		}
		else
		{
			dialog = DialogInviteFragment.newInstance();
			sLabel = "_counter_" + lm.getCounterDaysLeft() + "_days";
		}
		if(dialog!=null)
			dialog.show(getSupportFragmentManager(), "loyalty");
		EventCollector.createGAEvent("loyalty", "show_info", sEvent + sLabel, 1L);
	}

	@Override
	public boolean isPurchased()
	{
		// Either purchase counts as purchased.
		return SettingsCommon.bNoAdvPurchased || SettingsCommon.bSubscrPurchased;
	}

	@Override
	public void onPurchaseAsk()
	{
		startAdBlock();
	}

	private void startAdBlock()
	{
		Intent oIntent = new Intent(this, PurchaseNoAdvActivity.class);
		// The result arrives in onActivityResult under REQ_SEND_PAY.
		startActivityForResult(oIntent, REQ_SEND_PAY);
	}
	
	private void startSubscription()
	{
		Intent oIntent = new Intent(this, PurchaseSubscriptionActivity.class);
		startActivityForResult(oIntent, REQ_SEND_PAY_SUB);
	}

	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK unlocks anything. A subscription also removes ads, sets the subscription
		// flag, shows the premium dialog and refreshes the loyalty and region views.
		if(requestCode == REQ_SEND_PAY && resultCode == Activity.RESULT_OK)
			removeAdv(true);
		
		if(requestCode == REQ_SEND_PAY_SUB && resultCode == Activity.RESULT_OK)
		{
			removeAdv(true);
			haveSub(true);
			showSubscribedFragment(0);
			changeInterfaceOnSubscribe();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void changeInterfaceOnSubscribe()
	{
		// Refreshing LoyaltyManager and broadcasting regions.invalidate lets other views redraw
		// with the new subscription state.
		LoyaltyManager.getInstance(getApplicationContext()).refresh();
		WifiApplication.sendLocalBroadcast("com.ixmeno.regions.invalidate");
	}
	
	private void haveSub(boolean bForever)
	{
		// Persists a marker under the valer_sub key and sets the flag read by the offline icon,
		// the loyalty dialogs and isPurchased.
		PreferenceManager.getDefaultSharedPreferences(ProtoBaseApplication.getContext()).edit().putString("valer_sub", "T42cGV9hNtOLomr").apply();
		SettingsCommon.bSubscrPurchased = true;
	}

	private void removeAdv(boolean bForever)
	{
		// Follows the same pattern under the valer key, for the no-ads purchase.
		PreferenceManager.getDefaultSharedPreferences(ProtoBaseApplication.getContext()).edit().putString("valer", "T42cGV9hNtOLomr").apply();
		SettingsCommon.bNoAdvPurchased = true;
	}



	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// Both search callbacks forward the text as an open_search broadcast. Here submit is true,
		// and returning true marks the query as handled so SearchView skips its default action.
		Intent intent = new Intent("com.ixmeno.intents.open_search");
		intent.putExtra("query", query);
		intent.putExtra("submit", true);
		WifiApplication.sendLocalBroadcast(intent);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Sent on every text change with submit false. Returning false leaves SearchView to its
		// default handling of the change.
		Intent intent = new Intent("com.ixmeno.intents.open_search");
		intent.putExtra("query", newText);
		intent.putExtra("submit", false);
		WifiApplication.sendLocalBroadcast(intent);
		return false;
	}

	private void openOfflineDialog()
	{
		OfflineSettingsFragment oDlg = OfflineSettingsFragment.newInstance();
		oDlg.show(getSupportFragmentManager(), "offline");
	}

	
	private void openOfflineRegionDialog(String sRegionId)
	{
		OfflineRegionDownloadFragment oDlg = OfflineRegionDownloadFragment.newInstance(sRegionId);
		oDlg.show(getSupportFragmentManager(), "offline_region");
	}

	private void showSubscribedFragment(int nTryNum)
	{
		// Attempts run with counts 0, 1 and 2, so there are at most three tries, 2000 ms apart,
		// when show throws. After that it gives up without showing a dialog.
		if(nTryNum < 3)
			try
			{
				DialogPremiumFragment oDlg = DialogPremiumFragment.newInstance();
				oDlg.show(getSupportFragmentManager(), "offline");
				
			} catch (Exception e)
			{
				new Handler().postDelayed(() -> {
					showSubscribedFragment(nTryNum + 1);
				}, 2000);
			}
	}
	
	private void showSubscriptionDialog()
	{
		SubscribeDialogFragment dlg = new SubscribeDialogFragment();
		dlg.show(getSupportFragmentManager(), "subscribe");
	}


	@Override
	public void onMapModeChange(boolean bOSM)
	{
		// Forwards the map mode chosen in the offline settings, carrying the flag under mode_osm
		// to listeners of map_change.
		Intent intent = new Intent("com.ixmeno.intents.map_change");
		intent.putExtra("mode_osm", bOSM);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void checkOfflineRegionData()
	{
	}
}

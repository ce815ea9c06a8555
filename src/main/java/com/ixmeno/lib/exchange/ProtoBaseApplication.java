/*
 * Base Application that stores the application context as shared static state and, in the main
 * process only, initialises SettingsExchange, the user ID and cookie collection. In the main
 * process it also records a local install timestamp, decides release mode from the version name,
 * and starts passive location updates that feed Passport. Purchase flags are read in every
 * process. The static helpers read the context stored by initContext, which onCreate calls only in
 * the main process; in other processes they see null.
 */
package com.ixmeno.lib.exchange;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ixmeno.lib.exchange.base.common.IdentException;
import com.ixmeno.lib.exchange.base.common.Passport;
import com.ixmeno.lib.exchange.base.nezabudka.EventCollectorBase;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.cache.Cache;
import com.ixmeno.lib.exchange.updating.Updater;

public abstract class ProtoBaseApplication extends Application {

	/**
	 * Compares the configured process name with the name of the running process and caches the
	 * answer, so the process list is scanned at most once per instance.
	 */
	public boolean isMainProcess()
	{
		if(bIsMainProcess == null)
			bIsMainProcess = getApplicationInfo().processName.equals(getPID());
		return bIsMainProcess;
	}

	public static final String FIELD_ACTION_ID = "act_pend_id";
	public static final String FIELD_ACTION_LINK = "act_pend_link";
	public static final String FIELD_ACTION_AD1 = "act_pend_ad1";
	public static final String FIELD_ACTION_AD2 = "act_pend_ad2";

	private static Context oContext;
	private Boolean bIsMainProcess = null;
	/**
	 * Set in onCreate. It is false when the version name ends in -alpha or -beta, and also when
	 * the package info lookup fails.
	 */
	private static boolean isRelease = false;

	public static boolean isRelease() {
		return isRelease;
	}

	private LocationListener oLocListener;
	private static Cache oCache; //отдельный кеш для всех изображений

	protected abstract String getGA_ID();
	protected abstract String getTJ_ID();
	protected abstract String getTJ_KEY();
	protected abstract String getEDIT();
	protected abstract String getAD_PACK();
	protected abstract boolean  getIfGCMEnabled();

	public abstract int getNotificationIcon();

	protected abstract Class<?> getPortalClass();

	/**
	 * Instantiates the available services and initiates their work
	 */
	@Override
	public void onCreate()
	{
		// SettingsExchange.init, called through initContext, sets this again from the debuggable
		// flag, but only on its first successful call.
		SettingsExchange.toLog = false;
		if(isMainProcess())
		{
			ProtoBaseApplication.initContext(getApplicationContext());
	        SettingsCommon.oPortalClass = getPortalClass();
	        SettingsCommon.nIconRes = getNotificationIcon();
	        // A zero from the subclass means it has no dedicated icon, so the launcher icon is
	        // used.
	        if (SettingsCommon.nIconRes == 0)
	        {
	        	SettingsCommon.nIconRes = oContext.getApplicationInfo().icon;
	        }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Updater.scheduleJobs(getApplicationContext());
            }

			//устанавливаем время установки, если ещё не
	        SharedPreferences oCommonPrefs = getSharedPreferences("common", Context.MODE_PRIVATE);
	        long nInstalledTS = oCommonPrefs.getLong("installed", 0);
	        long nLocalInstallTS = oCommonPrefs.getLong("installed_local", 0);
	        // installed_local is written only while it is still 0. It copies the server-set
	        // installed timestamp when there is one, otherwise the current time, and later
	        // launches leave it unchanged.
	        if (nLocalInstallTS == 0)
	        {
	        	if (nInstalledTS <= 0)
	        	{
		        	nInstalledTS = Dates.getTimeNow();
		        }
				oCommonPrefs.edit().putLong("installed_local", nInstalledTS).apply();
	        }

			try
			{
				PackageInfo oInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				// For example, 2.3-beta gives false and 2.3 gives true.
				isRelease = !oInfo.versionName.endsWith("-alpha") && !oInfo.versionName.endsWith("-beta");

			} catch (PackageManager.NameNotFoundException e1)
			{
				e1.printStackTrace();
			}
		}

        // This runs in every process, not only the main one, so each process gets its own copy of
        // the purchase flags.
        SharedPreferences oPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Each flag is true only when its preference holds exactly the fixed value; a missing
        // preference gives false.
        SettingsCommon.bNoAdvPurchased = oPrefs.getString("valer", "").equals("T42cGV9hNtOLomr");
        SettingsCommon.bSubscrPurchased = oPrefs.getString("valer_sub", "").equals("T42cGV9hNtOLomr");

		super.onCreate();

		if(isMainProcess()) {

			initLocListener();
		}

	}

	/**
	 * Seeds Passport with the newer of the last known GPS and network fixes, then registers a
	 * passive listener that pushes every later fix to Passport. Any exception, for example a
	 * SecurityException when location permission is missing, ends the method silently.
	 */
	private void initLocListener()
	{
		if (oLocListener == null)
		{
			try
			{
				LocationManager oLocationClient = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				Location loc1 = null, loc2 = null;
				// Each provider is read in its own try, so a failure on one still lets the other's
				// fix be used.
				try {
					loc1 = oLocationClient.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				catch(Exception e) {;}
				try {
					loc2 = oLocationClient.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				catch(Exception e) {;}

				if((loc1 != null) || (loc2 != null)) {
			    	if(loc1 == null)
			    		Passport.setLocation(loc2);
			    	else
			    	if(loc2 == null)
			    		Passport.setLocation(loc1);
			    	else
			    	{
			    		// When both fixes exist, the later fix time wins; on a tie the network fix
			    		// is used.
			    		Passport.setLocation((loc1.getTime() > loc2.getTime()) ? loc1 : loc2);
			    	}
			    }

				// The passive provider only delivers fixes that other requests produce, here at
				// most every 60000 ms and 10 m.
				oLocationClient.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 60000L, 10, oLocListener = new LocationListener() {

					@Override
					public void onLocationChanged(Location oLocation)
					{
						Log.d("Loc: " + oLocation);
			    		Passport.setLocation(oLocation);
					}

					@Override
					public void onProviderDisabled(String provider) {}
					@Override
					public void onProviderEnabled(String provider) {}
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {}
				});

			}
			catch(Exception e)
			{
				return;
			}
		}
	}

	/**
	 * Get application context.
	 * @return The application context.
	 */
	public static Context getContext() {
		return oContext;
	}

	private static Tracker oTracker;

	/**
	 * Google Analytics tracker for the GA id given to ExchangeLib.init.
	 * @return The tracker, or null without a context or a GA id.
	 */
	public static synchronized Tracker getTracker()
	{
		// The tracker is created lazily once both a context and a GA_ID exist. Until then null is
		// returned and the next call tries again; synchronized stops concurrent first calls from
		// building two trackers.
		if (oTracker == null && oContext != null && SettingsExchange.hasGA())
			oTracker = GoogleAnalytics.getInstance(oContext).newTracker(SettingsExchange.GA_ID);
		return oTracker;
	}

	/**
	 * Returns the application string.
	 * @param nRes The id of the string to be returned.
	 * @return The string.
	 */
	public static String getResString(int nRes)
	{
		try
		{
			// Returns null before initContext has run, and also when the lookup throws, for
			// example a Resources.NotFoundException for an unknown id.
			Context oContext = ProtoBaseApplication.oContext;
			if (oContext != null)
			{
				return oContext.getString(nRes);
			}
			else
				return null;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Gives access to the static instance of the Cache class. The class will
	 * be created if it does not exist already.
	 *
	 * @return The cache.
	 */
	public static final Cache getImageCache() {

		//check if it does not exist already
		if (oCache == null) {
			// Uses getContext, so it depends on initContext having stored a context.
			oCache = Cache.createCacheFiles(getContext());
		}
		return oCache;
	}

	/**
	 * Returns PID process name
	 * @return
	 */
	private String getPID()
	{
		// Finds this process by PID in the running-process list. If it is absent the method
		// returns an empty string, which makes isMainProcess report false.
		int pid = android.os.Process.myPid();
		ActivityManager oActMan = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo procInfo : oActMan.getRunningAppProcesses())
		{
			if(procInfo.pid==pid)
			{
				return procInfo.processName;
			}
		}
		return "";
	}

	public static void sendLocalBroadcast(Intent oIntent)
	{
		if (oIntent != null)
		{
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(oIntent);
		}
	}

	/**
	 * A null or empty action is ignored and no Intent is built.
	 */
	public static void sendLocalBroadcast(String sAction)
	{
		if (!TextUtils.isEmpty(sAction))
		{
			sendLocalBroadcast(new Intent(sAction));
		}
	}

	public static void sendBroadcast(String sAction)
	{
		if (!TextUtils.isEmpty(sAction))
		{
			// Sends a system-wide broadcast, unlike the local variants above.
			getContext().sendBroadcast(new Intent(sAction));
		}
	}

	public static Resources.Theme getAppTheme()
	{
		// Requires initContext to have run, since oContext is null before that.
		return oContext.getTheme();
	}

	/**
	 * Инициализация оболочки
	 * @param oLocContext
	 */
	public static void initContext(Context oLocContext)
	{
		// The context is stored first because SettingsExchange.init and its extended pinger read
		// it through getContext. An IdentException for an unknown package is only printed, leaving
		// IDENT_APP empty, and the user ID and cookie setup still run.
		oContext = oLocContext;

		Log.checkInit(oContext);
		try
		{
			SettingsExchange.init(oContext);
		}
		catch (IdentException e)
		{
			e.printStackTrace();
		}
		SettingsExchange.UID = Passport.getUserID(oContext);

		// Cookie initialisation is handed to ExchangeCommander instead of running on the calling
		// thread.
		ExchangeCommander.execute(new Runnable(){
			@Override
			public void run()
			{
				//инициализация куки
				EventCollectorBase.init();
			}
		});
	}
}

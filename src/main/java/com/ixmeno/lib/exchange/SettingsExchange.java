/*
 * Holds process-wide exchange settings as static fields: server endpoints, a product identity
 * derived from the package name, vendor, logging flag, user ID, and analytics or TapJoy keys. init
 * fills the identity fields once, throws IdentException when no known package suffix matches, and
 * restores the install timestamp and extended-ping flag from the "common" preferences. The install
 * timestamp drives two things. getUserCohort buckets the time elapsed since install. The extended
 * pinger sends packets to SERVER_NEZABUDKA during the first day after install, at intervals that
 * grow from one minute to five minutes to an hour. It persists its on/off state so that init can
 * resume it.
 */
package com.ixmeno.lib.exchange;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Pair;

import com.ixmeno.lib.exchange.base.common.IdentException;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.PacketsCommon;
import com.ixmeno.lib.exchange.common.Servers;

import java.util.ArrayList;

/**
 * Class for establishing exchange communication with some server
 */
public class SettingsExchange
{
	/**
	 * link to server of communications system
	 */
	public static Servers SERVER_NEZABUDKA = new Servers("https", "sync.exchange.example", 443, "api");

	/**
	 * link to server, where imager entire is located
	 */
	public static Servers SERVER_PIC;

	public static Servers SERVER_MAIN;

	/**
	 * Stays -1 until known; init restores it from preferences and setInstallTS stores a new value.
	 * getUserCohort treats any value of 0 or less as unknown.
	 */
	public static long nInstallTS = -1; //время установки приложения по серверу

	public static String IDENT_APP = ""; //название продукта
	public static String IDENT_EDITION = ""; //вариант, типа пед
	public static String IDENT_PLATFORM = ""; //платформа (amazon или android)

	public static String LOG_TAG = ""; //таг лога
	public static boolean toLog = false; //флаг, что нужно писать логи доп.инфу в консоль

	public static String UID = ""; //ID пользователя, по нему происходит авторизация и идентификация

	//производитель приложения
	public static String VENDOR = "";

	//настийка GA
	public static String GA_ID;
	
	//настройки TapJoy
	public static String TJ_ID;
	public static String TJ_KEY;
	
	//параметр вида app_group==ad_pack
	public static String AD_PACK;
	
	public static boolean hasTapjoy()
	{
		return (!TextUtils.isEmpty(TJ_ID) && !TextUtils.isEmpty(TJ_KEY));		
	}

	public static boolean hasGA()
	{
		return (!TextUtils.isEmpty(GA_ID));		
	}
	
	/**
	 * should be called by all products
	 * here possible specifications for products are
	 * @param oContext
	 */
	public static void init(Context oContext) throws IdentException
	{
		// A non-empty IDENT_APP marks success, so later calls return at once. After a failed call
		// nothing is marked and everything is recomputed on the next call.
		if(!TextUtils.isEmpty(IDENT_APP)) //уже инициализированы
			return;

		// Logging follows the debuggable flag of the installed app.
		toLog = (oContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		LOG_TAG = oContext.getPackageName();
		IDENT_PLATFORM = IxmenoApplications.getPlatform();
		// The product id comes from the package-suffix table. An empty result raises
		// IdentException, but only after the platform and vendor have already been assigned.
		IDENT_APP = IxmenoApplications.getIdentApp(LOG_TAG);
		VENDOR = IxmenoApplications.getVendorApp(LOG_TAG);
		if(TextUtils.isEmpty(IDENT_APP))
			throw new IdentException("Unknown application");

		nInstallTS = oContext.getSharedPreferences("common", Context.MODE_PRIVATE).getLong("installed", -1);
		// A persisted ext_ping flag restarts the pinger. The pinger turns the flag off itself once
		// the first day after install has passed.
		bExtPingMode = oContext.getSharedPreferences("common", Context.MODE_PRIVATE).getBoolean("ext_ping", false);
		if (bExtPingMode)
		{
			startExtendedPinger();
		}
	}

	public static void setInstallTS(long nTs)
	{
		nInstallTS = nTs;
		// commit writes synchronously. The context comes from ProtoBaseApplication, so initContext
		// must have run first.
		ProtoBaseApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).edit().putLong("installed", nTs).commit();
	}

	/**
	 * возвращает когорту пользователя по времени, прошедшему с установки
	 * @return
	 */
	public static String getUserCohort()
	{
		// Buckets the elapsed time since install, testing the largest threshold first; months
		// count as 30 days. Example: an install 10 days ago gives 864,000,000 ms, which is below
		// 14 days but at least 7, so the result is week1.
		String sCohort = "unknown";
		long nCurrentTimestamp = Dates.getTimeNow();
		long nPassedTime = 0;

		if (nInstallTS > 0)
		{
			nPassedTime = nCurrentTimestamp - nInstallTS;

			// Long literals keep these millisecond products from overflowing int; 365 days is
			// 31,536,000,000 ms.
			if (nPassedTime >= 365L*24*60*60*1000)
			{
				sCohort = "year";
			}
			else
			if (nPassedTime >= 30L*6*24*60*60*1000)
			{
				sCohort = "month6";
			}
			else
			if (nPassedTime >= 30L*3*24*60*60*1000)
			{
				sCohort = "month3";
			}
			else
			if (nPassedTime >= 30L*2*24*60*60*1000)
			{
				sCohort = "month2";
			}
			else
			if (nPassedTime >= 30L*24*60*60*1000)
			{
				sCohort = "month1";
			}
			else
			if (nPassedTime >= 14L*24*60*60*1000)
			{
				sCohort = "week2";
			}
			else
			if (nPassedTime >= 7L*24*60*60*1000)
			{
				sCohort = "week1";
			}
			else
			if (nPassedTime >= 3L*24*60*60*1000)
			{
				sCohort = "day3";
			}
			else
			if (nPassedTime >= 2L*24*60*60*1000)
			{
				sCohort = "day2";
			}
			else
			if (nPassedTime >= 1L*24*60*60*1000)
			{
				sCohort = "day1";
			}
			else
			{
				sCohort = "day0";
			}
		}

		return sCohort;
	}

	/**
	 * Derives the product id, vendor and platform strings that init stores.
	 */
	private static class IxmenoApplications
	{
		protected static String getIdentApp(String sPackageName)
		{
			String sPackID = "";
			ArrayList<Pair<String, String>> oPacksID = getList();
			try
			{
				// The first entry whose suffix ends the package name gives the id. No match, or
				// any exception during the scan, leaves the result empty.
				for (Pair<String, String> oPackID: oPacksID)
				{
					if(sPackageName.endsWith(oPackID.first))
					{
						sPackID = oPackID.second;
						break;
					}
				}
			}
			catch(Exception e)
			{
				//если не удалось найти ошибка или иначе неизвестное приложение
			}
			return sPackID;
		}

	   /**
	    * Pairs of package suffix and product id; several suffixes can share one id, for example
	    * .wifil and .wifis both give wifi.
	    */
	   private static ArrayList<Pair<String, String>> getList()
	   {
			ArrayList<Pair<String, String>> oPacksID = new ArrayList<Pair<String, String>>();

		   	oPacksID.add(new Pair<String, String>(".apps", "apps"));
			oPacksID.add(new Pair<String, String>(".daynew", "day-new"));
			oPacksID.add(new Pair<String, String>(".day", "day"));
		   	oPacksID.add(new Pair<String, String>(".portal", "portal"));
		   	oPacksID.add(new Pair<String, String>(".wifilight", "wifilight"));
		   	oPacksID.add(new Pair<String, String>(".wifil", "wifi"));
			oPacksID.add(new Pair<String, String>(".wifis", "wifi"));
			oPacksID.add(new Pair<String, String>(".wifipassgen", "passgen"));
			oPacksID.add(new Pair<String, String>(".wifispot", "wifispot"));
			oPacksID.add(new Pair<String, String>(".browser", "browser"));
			oPacksID.add(new Pair<String, String>(".trading.lists", "trlist"));
			oPacksID.add(new Pair<String, String>(".flashlight", "flashlight"));
			oPacksID.add(new Pair<String, String>(".news", "news"));
			oPacksID.add(new Pair<String, String>(".wifilist", "wifilist"));
			oPacksID.add(new Pair<String, String>(".trafmeter", "trafmeter"));
			oPacksID.add(new Pair<String, String>(".wifimaps", "wifimaps"));
			oPacksID.add(new Pair<String, String>(".applocker", "applocker"));
			oPacksID.add(new Pair<String, String>(".reminder", "reminder"));
			oPacksID.add(new Pair<String, String>(".appstore", "appstore"));
			oPacksID.add(new Pair<String, String>(".advmoder", "advmoder"));
			oPacksID.add(new Pair<String, String>(".customers", "shopper"));
			oPacksID.add(new Pair<String, String>(".shopper", "shopper"));
			oPacksID.add(new Pair<String, String>(".wifimap", "wifimaps"));
			oPacksID.add(new Pair<String, String>(".mainmarket", "market"));
			oPacksID.add(new Pair<String, String>(".mainmarket.id", "market-id"));
			oPacksID.add(new Pair<String, String>(".wmpartner", "wmpartner"));
			oPacksID.add(new Pair<String, String>(".test", "test"));
			oPacksID.add(new Pair<String, String>(".launcher", "launcher"));
			oPacksID.add(new Pair<String, String>(".pilgrim", "pilgrim"));
			oPacksID.add(new Pair<String, String>(".contacts_n", "contacts"));
			oPacksID.add(new Pair<String, String>(".contacts", "contacts"));
			oPacksID.add(new Pair<String, String>(".pokemongomanager", "pokeman"));
			oPacksID.add(new Pair<String, String>(".screenrecorder", "scr-rec"));
			oPacksID.add(new Pair<String, String>(".friends", "friends"));
			oPacksID.add(new Pair<String, String>(".wifimapandreviews", "wifimapandreviews"));
			oPacksID.add(new Pair<String, String>(".loyaltytestapp", "test"));

			return oPacksID;
	    }

		/**
		 * A VENDOR that is already set is kept; otherwise packages containing ".wada." get "wada"
		 * and all others "ixmeno".
		 */
		public static String getVendorApp(String sPackName)
		{
			if(!TextUtils.isEmpty(SettingsExchange.VENDOR))
				return SettingsExchange.VENDOR;

			return sPackName.contains(".wada.") ? "wada" : "ixmeno";
		}

		/**
		 * Определение текущей платформы
		 * @return
		 */
		public static String getPlatform()
		{
			// The platform is amazon when the Amazon maps class can be loaded; any failure to load
			// it gives android.
			try
			{
				Class.forName("com.amazon.geo.maps.MapView");
				return "amazon";
			}
			catch(Exception e)
			{
				return "android";
			}
		}
	}

	/******************************************
	 * -------------- ping classes ------------
	 ******************************************/


	private static boolean bExtPingMode; //режим активного пинга

	public static boolean getExtentedPingMode()
	{
		return bExtPingMode;
	}

	/**
	 * Works only within 24 hours (86,400,000 ms) of install. Each pass inside that window
	 * schedules one packet after getPingTiming's delay and then calls itself again, so the chain
	 * ends on the first pass past the window, and that pass clears the persisted flag. With
	 * nInstallTS unknown (-1) the condition fails at once.
	 */
	public static void startExtendedPinger()
	{
		if ((nInstallTS > Dates.getTimeNow() - 24*60*60*1000))
		{
			if (!bExtPingMode)
			{
				bExtPingMode = true;
				// Persisted so that init can restart the chain after the process is recreated.
				ProtoBaseApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).edit().putBoolean("ext_ping", bExtPingMode).commit();
			}

			long nPingTiming = getPingTiming();

			ExchangeCommander.execute(new Runnable(){
				@Override
				public void run()
				{
					ConnectionUnit.sendPacket(SERVER_NEZABUDKA, PacketsCommon.preparePacket());
					startExtendedPinger();
				}
			}, nPingTiming);
		}
		else
		{
			if (bExtPingMode)
			{
				bExtPingMode = false;
				ProtoBaseApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).edit().putBoolean("ext_ping", bExtPingMode).commit();
			}
		}
	}

	/**
     * Возвращает таймаут между проверками
     * @return
     */
    private static long getPingTiming()
    {
    	// Example: 30 minutes after install the elapsed time is 1,800,000 ms. That is above 5
    	// minutes but not above an hour, so the delay is 300,000 ms. In the first five minutes the
    	// delay stays 60,000 ms, and after the first hour it is 3,600,000 ms.
    	long nTiming = 60*1000;
    	long nPassedTime = Dates.getTimeNow() - nInstallTS;

    	if (nPassedTime > 60*60*1000) //1 час
		{
			nTiming = 60*60*1000;
		}
		else
		if (nPassedTime > 5*60*1000)
		{
			nTiming = 5*60*1000;
		}
    	return nTiming;
    }
}

package com.ixmeno.lib.exchange;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.base.common.IdentException;
import com.ixmeno.lib.exchange.base.common.Passport;
import com.ixmeno.lib.exchange.base.nezabudka.EventCollectorBase;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.PacketsCommon;
import com.ixmeno.lib.exchange.common.Response;

/**
 * Class for receiving and sending data through server side of one of our product.
 */
public class ExchangeLib {

	/**
	 * Action of the repeating alarm set in initPingerAlarm; BReceiver matches it to call ping().
	 */
	static final String INTENT_ALARM_DAY = "com.ixmeno.intents.ALARM_DAILY";

	private static Context oContext;
	private static SharedPreferences oPrefs;

	private static long nLastConnect;


	/**
	 * oContext must be set before the prefs, Passport and alarm steps use it. oPrefs and the
	 * passport are created only once per process.
	 */
	private static void init(Context oNewContext) throws IdentException
	{
		oContext = oNewContext;

		SettingsExchange.init(oNewContext.getApplicationContext());

		ExchangeCommander.execute(new Runnable(){
			@Override
			public void run()
			{
				//инициализация кукие
				EventCollectorBase.init();
			}
		});

		if (oPrefs == null)
		{
			oPrefs = oContext.getSharedPreferences("exchange", Context.MODE_PRIVATE);
		}

		if (ExchangeCommander.oPassport == null)
		{
			ExchangeCommander.oPassport = new Passport().init(oContext);
		}

		nLastConnect = oPrefs.getLong("last", 0);

		initPingerAlarm();
	}

	/**
	 * Should be initialized by application. This also includes tapjoy or ad ids
	 * If some product has some specific settings - they must be modified too
	 * @param oContext
	 * @param sGA_ID Google Analytics ID
	 * @param sTJ_ID TapJoy ID
	 * @param sTJ_KEY TapJoy Key
	 * @param sAD Ad campaign code
	 */
	public static void init(Context oContext, String sGA_ID, String sTJ_ID, String sTJ_KEY, String sAD, String sEdition) throws IdentException
	{
		//переназначение версии
		if (!TextUtils.isEmpty(sEdition))
		{
			// A saved edition wins over the one passed in: the first non-empty sEdition is stored
			// under "ed" and reused on every later start.
			SharedPreferences oPrefs = oContext.getSharedPreferences("ixmeno_ex", Context.MODE_PRIVATE);
			String sSavedVersion = oPrefs.getString("ed", "");
			if (!TextUtils.isEmpty(sSavedVersion))
			{
				SettingsExchange.IDENT_EDITION = sSavedVersion;
			}
			else
			{
				if (!TextUtils.isEmpty(sEdition))
				{
					oContext.getSharedPreferences("ixmeno_ex", Context.MODE_PRIVATE)
						.edit().putString("ed", sEdition)
						.apply();
				}

				SettingsExchange.IDENT_EDITION = sEdition;
			}
		}


		// Empty values keep the existing SettingsExchange values; TapJoy id and key are taken only
		// as a pair.
		if (!TextUtils.isEmpty(sGA_ID))
			SettingsExchange.GA_ID = sGA_ID;

		if (!TextUtils.isEmpty(sTJ_ID) && !TextUtils.isEmpty(sTJ_KEY))
		{
			SettingsExchange.TJ_ID = sTJ_ID;
			SettingsExchange.TJ_KEY = sTJ_KEY;
		}

		if (!TextUtils.isEmpty(sAD))
			SettingsExchange.AD_PACK = sAD;

		init(oContext);
	}

	/**
	 * Ping server if no ping was successful for last 4 hours
	 */
	public static void ping()
	{
		// Skips the ping when the last successful one was under 4 hours ago (4*60*60*1000 =
		// 14,400,000 ms). nLastConnect is loaded in init; a success below updates both prefs and
		// this field.
		if (Dates.getTimeNow() > nLastConnect + 4*60*60*1000)
		{
			ExchangeCommander.execute(new Runnable(){
				@Override
				public void run()
				{
					// Up to 3 attempts, 3 s apart. Only an HTTP 200 response stops the loop and is
					// stored as the last contact time; an interrupt is logged and the loop goes
					// on.
					for (int i = 0; i < 3; i++)
					{
						Response oResponce = ConnectionUnit.sendPacket(SettingsExchange.SERVER_NEZABUDKA, PacketsCommon.preparePacket());
						if ((oResponce != null) && (oResponce.getResponceCode() == 200))
						{
							long nNow = Dates.getTimeNow();
							nLastConnect = nNow;
							oPrefs.edit().putLong("last", nNow).apply();
							break;
						}

						try
						{
							Thread.sleep(3000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}, 0);
		}

	}

	/**
	 * Инициализация и запуск алармов
	 */
	private static void initPingerAlarm()
	{
		// One PendingIntent with request code 0 and FLAG_UPDATE_CURRENT, so calling init again
		// replaces the alarm instead of adding another.
		AlarmManager oAlarmManager = (AlarmManager) oContext.getSystemService(Context.ALARM_SERVICE);

		Intent oTimerIntent = new Intent(INTENT_ALARM_DAY, null, oContext, BReceiver.class);
		Log.d("Setting intent: " + INTENT_ALARM_DAY);
		PendingIntent oPendingIntent = PendingIntent.getBroadcast(oContext, 0, oTimerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// 6 hours: 6*60*60*1000 = 21,600,000 ms, within int range.
		int nTimeout = 6*60*60*1000; // размер интервала повторения

		int xTypeRTC = AlarmManager.RTC;
		if (oAlarmManager != null)
		{
			oAlarmManager.setRepeating(xTypeRTC, Dates.getTimeNow(),  nTimeout, oPendingIntent);
		}
	}

	/**
	 * Null until init has run.
	 */
	public static Context getContext() {
		return oContext;
	}
}

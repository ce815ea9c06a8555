/*
 * Holds process-wide static configuration that startup code assigns before calling checkSettings.
 * Each required field starts at a value meaning unset: null for strings and classes, an empty
 * string for SERVER_ADDR and -2 for SERVER_PORT. checkSettings tests each required field with an
 * overloaded check and throws an Error at the first unset one. Only when every check passes does
 * it register intents for APP_PACKAGE.
 */
package com.ixmeno.lib.utils;

import android.content.Intent;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class SettingsCommon {

    public static final int SERVICE_VERSION = 2;

    public static final int FIRST_SETTINGS_VERSION = 1;

    //disclaimer version
    public static final int DISCLAIMER_VERSION = 1;

    //time to show rate dialog
    public final static String RATE_TAG = "time_to_rate";

    /**
     * Enum поддерживаемых магазинов
     */
    public static enum EMarketType { 
        MT_GOOGLEPLAY,
        MT_AMAZON
    }	

    public static String 	LOG_TAG 	= null;

    public static String 	APP_PACKAGE 	= null;
    public static String 	IDENT_APP 	= null;
    public static String 	IDENT_PLATFORM	= null;

    public static Intent 	updateIntent 	= null;
    public static Class<?>  cServiceClass 	= null;
    public static String	VENDOR	 	= null;
    /**
     * Atomic holders let the address and port be read and replaced across threads. Their initial
     * values are the unset markers that checkSettings tests.
     */
    public static AtomicReference<String> 	SERVER_ADDR 	= new AtomicReference<String>("");
    public static AtomicInteger		SERVER_PORT	= new AtomicInteger(-2);

    public static boolean		toLog		= false;		//логировать debug
    public static boolean	toLogToDB	= false;		//то же, в БД
    public static boolean	bUseGoogleAnalytics = false;		//использовать GAnalytics

    public static EMarketType eMarket = EMarketType.MT_GOOGLEPLAY; //по умолчанию - гугл

    public static boolean 	bNoAdvPurchased = false;
    public static long		nTsNoAdv = -1;

    public static boolean	bShowDisclaimer = false;
    public static Class<?>  cDisclaimerClass = null;

    /**
     * 259200 is 3 × 86400, which is three days if counted in seconds.
     */
    public static int 		CACHE_EXPIRE_TIME = 259200; // 3 дня кэш
    public static int 		IMAGE_MAXIMUM_X = 800;
    public static int 		IMAGE_MAXIMUM_Y = 600;

    //показывали rate
    public static boolean bRateShown = false;
    //флаг для юзера - при true rate покажется гарантировано.
    public static boolean bTempRateShown = false;

    /**
     * Проверить заданность значений
     */
    public static void checkSettings() {
        // Checks run in this order, so the Error names the first missing field. cDisclaimerClass
        // is required only when bShowDisclaimer is true.
        check(LOG_TAG, "LOG_TAG");
        check(APP_PACKAGE, "APP_PACKAGE");
        check(IDENT_PLATFORM, "IDENT_PLATFORM");
        check(cServiceClass, "cServiceClass");
        check(SERVER_ADDR, "SERVER_ADDR");
        check(SERVER_PORT, "SERVER_PORT");
        check(VENDOR, "VENDOR");

        if (bShowDisclaimer) {
            check(cDisclaimerClass, "cDisclaimerClass");
        }

        // This line is reached only when no check threw.
        Intents.setIntents(SettingsCommon.APP_PACKAGE);
    }

    private static void check(String sString, String sMessage) {
        if (sString == null) {
            throw new Error("SettingsCommon not set: " + sMessage);
        }
    }

    private static void check(AtomicReference<String> sString, String sMessage) {
        // Setting the address back to an empty string makes it count as unset again.
        if (sString.get().equals("")) {
            throw new Error("SettingsCommon not set: " + sMessage);
        }
    }

    private static void check(AtomicInteger nInt, String sMessage) {
        // Only -2 marks the port as unset, so 0 and -1 pass this check.
        if (nInt.get() == -2) {
            throw new Error("SettingsCommon not set: " + sMessage);
        }
    }

    private static void check(Class<?> cClass, String sMessage) {
        if (cClass == null) {
            throw new Error("SettingsCommon not set: " + sMessage);
        }
    }
}

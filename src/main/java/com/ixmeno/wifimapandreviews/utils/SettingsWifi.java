/*
 * Holds process-wide wifi-map settings as static fields and maps the notification mode between its
 * enum and an int stored in default shared preferences. The map mode is loaded from SimpleDataWifi
 * when the class is first initialized. setMapMode writes both the static field and that store, so
 * the two stay in step.
 */
package com.ixmeno.wifimapandreviews.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.common.Servers;

public class SettingsWifi {

    public static Servers SRV_WIFI = new Servers("https", "maps.service.example", 443, "api");
    public static Servers SRV_WIFI_PIC = new Servers("https", "maps.service.example", 443, "images");

    /**
     * Six hours in milliseconds: 1 × 6 × 3,600,000 = 21,600,000.
     */
    public static long SQUARE_TTL = 1 * 6 * (60 * 60 * 1000);

    public static ENotifyMode NOTIFY_MODE = ENotifyMode.NM_NONE;
    public static EMapMode MapMode;
    public static boolean SHOW_HELP = true;

    public enum ENotifyMode
    {
        NM_NONE
        ,NM_VIBRO
        ,NM_SOUND
        ,NM_VIBRO_SOUND
    }

    public enum EMapMode {
        M_GOOGLE,
        M_OSM,
    }

    /**
     * Runs once, on first use of the class, so MapMode is filled before any caller reads it; the
     * application context must be obtainable at that moment.
     */
    static
    {
        MapMode = SimpleDataWifi.getInstance(ProtoBaseApplication.getContext()).getMapMode();
    }

    public static ENotifyMode notifyMode(Context context){
        int val =  PreferenceManager.getDefaultSharedPreferences(context).
                getInt("com.ixmeno.wifi.preference.notification_mode", 0);
        // Codes 1 to 3 choose a mode; 0, a missing key or any other value such as 7 falls through
        // to NM_NONE.
        switch (val) {
            case 1:
                return ENotifyMode.NM_VIBRO;
            case 2:
                return ENotifyMode.NM_SOUND;
            case 3:
                return ENotifyMode.NM_VIBRO_SOUND;
        }
        return ENotifyMode.NM_NONE;
    }

    public static int notifyModeInt(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).
                getInt("com.ixmeno.wifi.preference.notification_mode", 0);
    }

    /**
     * Writes the same codes that notifyMode reads back, so the two mappings must change together.
     */
    public static void setNOTIFY_MODE(Context context, SettingsWifi.ENotifyMode val){
        switch (val){
            case NM_NONE: setNOTIFY_MODE(context, 0);
                break;
            case NM_VIBRO:
                setNOTIFY_MODE(context, 1);
                break;
            case NM_SOUND:
                setNOTIFY_MODE(context, 2);
                break;
            case NM_VIBRO_SOUND:
                setNOTIFY_MODE(context, 3);
                break;
        }
    }

    public static void setNOTIFY_MODE(Context context, int val){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("com.ixmeno.wifi.preference.notification_mode", val).apply();
    }

    public static void setMapMode(EMapMode value) {
        MapMode = value;
        SimpleDataWifi.getInstance(ProtoBaseApplication.getContext()).setMapMode(MapMode);
    }
}

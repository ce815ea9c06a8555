/*
 * Runs once at process start to fill the static settings that the shared library reads: crash
 * reporting, logging, analytics, server endpoints, identifiers, purchase and disclaimer state,
 * notify mode and first-run timestamps. super.onCreate is called only after these values are set.
 * The overridden getters supply the analytics id, Tapjoy credentials, a fixed ad configuration,
 * the edition, the portal activity and the notification icon to IxmenoApplication. The ACRA
 * annotation sends crash reports silently as JSON over HTTP PUT.
 */
package com.ixmeno.wifil.application;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.ixmeno.lib.application.EditionHelper;
import com.ixmeno.lib.application.IxmenoApplication;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.lib.utils.DelayedStarter;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.wifi.permissions.CommonData;
import com.ixmeno.lib.wifi.service.IxmenoWifiService;
import com.ixmeno.lib.wifi.utils.SettingsWifi;
import com.ixmeno.lib.wifi.utils.SimpleDataWifi;
import com.ixmeno.wifi.gui.DisclaimerActivity;
import com.ixmeno.wifi.gui.PortalActivity;
import com.ixmeno.wifil.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(
        formKey = "",
        formUri = "http://acra.crash-reports.example:5984/acra-app-reports/_design/acra-storage/_update/report",
        formUriBasicAuthLogin = "reporter",
        formUriBasicAuthPassword = "YOUR_ACRA_PASSWORD",
        httpMethod = HttpSender.Method.PUT,
        mode = ReportingInteractionMode.SILENT,
        reportType = HttpSender.Type.JSON
)
public class WifiApplication extends IxmenoApplication {

    @Override
    public void onCreate() {
        // ACRA starts first so crashes during the rest of this setup are reported.
        ACRA.init(this);
        //включаем логирование при использовании отладочной версии
        SettingsCommon.toLog = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        SettingsCommon.bUseGoogleAnalytics = true;

        SettingsCommon.cServiceClass = IxmenoWifiService.class;
        SettingsCommon.SERVER_ADDR.set("http://app-server.example");
        SettingsCommon.SERVER_PORT.set(8080);

        try {
            String sVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (sVer.contains("alpha")) {

            } else if (sVer.contains("beta")) {

            } else {
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package entry is only printed; startup continues.
            e.printStackTrace();
        }

        SettingsCommon.bShowDisclaimer = true;
        SettingsCommon.cDisclaimerClass = DisclaimerActivity.class;

        SettingsCommon.APP_PACKAGE = "com.ixmeno.wifil";
        // Amazon builds get a suffix, giving com.ixmeno.wifil.amazon.
        if (SettingsCommon.eMarket == SettingsCommon.EMarketType.MT_AMAZON) {
            SettingsCommon.APP_PACKAGE += ".amazon";
        }
        SettingsCommon.LOG_TAG = "com.ixmeno.wifil";
        SettingsCommon.IDENT_APP = "wifi";
        SettingsCommon.IDENT_PLATFORM = "android";
        SettingsCommon.VENDOR = "ixmeno";
        // No-ads counts as bought only when the stored "valer" string matches this literal; an
        // absent key reads as "", which does not match.
        SettingsCommon.bNoAdvPurchased = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("valer", "").equals("T42cGV9hNtOLomr");


        // If the disclaimer is not yet agreed but the "nets_open_cnt" preference exists, agreement
        // is recorded so the disclaimer is not shown.
        if (! SimpleDataCommon.getInstance(getApplicationContext()).getDisclaimerAgreed()) {
            Log.v("START: contains " + PreferenceManager.getDefaultSharedPreferences(getBaseContext()).contains("nets_open_cnt"));
            if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).contains("nets_open_cnt")) {
                SimpleDataCommon.getInstance(getApplicationContext()).setDisclaimerAgreed(true);
                SimpleDataCommon.getInstance(getApplicationContext()).setDisclaimer(1);
            }
        }

        SettingsWifi.SERVER1_CHECK = "check1.server.example";
        SettingsWifi.SERVER2_CHECK = "check2.server.example";
        SettingsWifi.PAGE_CHECK = "/chk.php";
        SettingsWifi.SEARCH_FOR = "70-5A-B6-55-B3-5D";
        // The stored string is parsed and used as an index into ENotifyMode, so the default "0"
        // selects the first constant; a non-numeric or out-of-range value throws here.
        SettingsWifi.NOTIFY_MODE = SettingsWifi.ENotifyMode.values()[Integer.valueOf(
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getString("com.ixmeno.wifi.preference.conn_notify_mode", "0"))];
        SettingsWifi.SHOW_HELP = false;

        // -1 marks an unset time, so the current time is stored only on the first start and kept
        // after that.
        if (SimpleDataCommon.getInstance(getApplicationContext()).getInstallTime() == -1) {
            SimpleDataCommon.getInstance(getApplicationContext()).setInstallTime(Dates.getTimeNow());
        }
        if (SimpleDataWifi.getInstance(getApplicationContext()).getReleaseTimeAR() == -1) {
            SimpleDataWifi.getInstance(getApplicationContext()).setReleaseTimeAR(Dates.getTimeNow());
        }

        // Before Honeycomb, loading AsyncTask here, on the main thread, makes its class initialize
        // on that thread; any failure is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            try {
                Class.forName("android.os.AsyncTask");
            } catch (Throwable ignore) {
                // ignored
            }
        }

        // Both flags come from the private "rate_pref" file and default to false and true when
        // absent.
        SharedPreferences oShPref = getSharedPreferences("rate_pref", MODE_PRIVATE);
        SettingsCommon.bRateShown = oShPref.getBoolean("time_to_rate", false);
        CommonData.bPermissionFirstStart = oShPref.getBoolean("permission_first_start", true);

        DelayedStarter dStarter = new DelayedStarter(getApplicationContext(), "time_to_rate");
        if (!dStarter.isStartTimeSaved()) {
            // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; it is saved only if no start time
            // exists yet.
            dStarter.saveStartTime(1000 * 60 * 60 * 24);
        }
        super.onCreate();

        // Added after super.onCreate, once the base setup has run.
        EventCollector.addParam("HelpNeededAnswer", "no");
    }

    @Override
    protected String getGA_ID() {
        String id = getString(R.string.ga_trackingId);
        // Falls back to an empty id rather than returning null.
        if (id == null) {
            id = "";
        }
        return id;
    }

    @Override
    protected String getTJ_ID() {
        return getString(R.string.tapjoy_app_id);
    }

    @Override
    protected String getTJ_KEY() {
        return getString(R.string.tapjoy_secret_key);
    }

    @Override
    protected String getAD_PACK() {
        // Returns one constant JSON string joined from three literals; it does not depend on
        // preferences or edition.
        return "{\"messages\":[{\"a\":\"ad sys\", \"adnets\":[ {\"bid\":\"ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_UNIT_ID\",\"id\":\"adm\",\"iid\":\"ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_UNIT_ID\"," +
                "\"pid\":\"pub-XXXXXXXXXXXXXXXX\"}], \"adshow\":[ {\"id\":\"adm\",\"wb\":0,\"wi\":0}], " +
                "\"adtiming\":{\"to\":1,\"str\":1}, \"vn\":1,\"vs\":1,\"of_st\":1,\"on_st\":0,\"of_tr\":1,\"on_tr\":0,\"of_fi\":1,\"on_fi\":0,\"p_ver\":2,\"vt\":1} ]}";
    }

    @Override
    protected String getEDIT() {
        EditionHelper editionHelper = new EditionHelper(this);
        // The edition is derived from the running package name.
        return editionHelper.getEdition(getPackageName());
    }

    @Override
    protected Class<?> getPortalClass() {
        return PortalActivity.class;
    }

    @Override
    public int getNotificationIcon() {
        return R.drawable.ic_launcher;
    }
}

package com.ixmeno.lib.gsm;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.PacketsCommon;
import com.ixmeno.lib.exchange.common.Responce;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.ServicePluginBase;
import com.ixmeno.lib.service.ServiceStatus;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.permissions.PermissionHelper;
import com.ixmeno.lib.wifi.service.units.GeoStateUnit;

import java.util.HashSet;

import org.json.JSONObject;

public class GSMPlugin implements ServicePluginBase {
    /**
     * Key in the "user_config" preferences, written by switchGsmStatisticsEnabling.
     */
    private static final String PREF_GSM_ENABLED = "g";

    private Context oContext;			//контекст приложения
    private GSMCollectorUnit mGsmCollectorUnit;		//юнит сборки данных по стационарным УКВ станциям
    private IIxmenoService oServiceLink;
    private PermissionHelper pHelper;

    private GeoStateUnit.GeoStateCallback oGeoCallback = new GeoStateUnit.GeoStateCallback() {

        @Override
        public void onUpdateStatus(String provider, int status, Bundle extras) {

        }

        @Override
        public void onUpdateLocation(Location location) {
            // Non-null here, because the callback is added only after the unit is created.
            mGsmCollectorUnit.setLocation(location);
            // Every location update also tries an upload of the whole table, on the service
            // executor or a new thread.
            submitTask(new Runnable() {
                @Override
                public void run() {
                    if (ServiceStatus.isConnected(oContext)) {
                        HashSet<ItemCell> oPacks = GSMCollectorDB.getInstance(oContext).get();
                        if (oPacks != null && oPacks.size() > 0) {
                            Responce oResponce = ConnectionUnit.sendPacket(SERVERS.SRV_WIFI, PacketsGSM.prepareCells(oPacks));

                            if (oResponce != null && oResponce.isResponceCodeOk()) {
                                JSONObject oJsonAnsw = PacketsCommon.getMessage(oResponce.getAnswer(), 0);
                                // Only an explicit res "ok" clears the table. Any other reply
                                // keeps the rows for the next update.
                                if (oJsonAnsw != null && oJsonAnsw.optString("res").equals("ok")) {
                                    // drop empties the whole table, not just the rows sent. Rows
                                    // inserted after get() read the table are removed as well.
                                    int deletedRows = GSMCollectorDB.getInstance(oContext).drop();
                                    Log.d("succesfully sended cells, deleted " + deletedRows + " rows from DB");
                                    if (SettingsCommon.toLog) {
                                        Toast.makeText(oContext, "succesfully sended cells, deleted "+deletedRows+" rows from DB", Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }
                        }
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(IIxmenoService oService, Context context) {
        oContext = context;
        oServiceLink = oService;

        SharedPreferences sp = context.getSharedPreferences("user_config", Context.MODE_PRIVATE);

        // Collection stays off until the preference is true. Changing it takes effect only at the
        // next onCreate.
        if (sp.getBoolean(PREF_GSM_ENABLED, false)) {
            mGsmCollectorUnit = GSMCollectorUnit.getInstance(context);
            pHelper = new PermissionHelper(context);
            if (pHelper.isPermissionGranted(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                GeoStateUnit.getInstance(oContext).addCallback(oGeoCallback);
            }
        }
    }

    @Override
    public void onDestroy(IIxmenoService oService) {
        // Runs whether or not the callback was ever added.
        GeoStateUnit.getInstance(oContext).removeCallback(oGeoCallback);
        GSMCollectorUnit.destroy();
        oContext = null;
    }

    @Override
    public void onLowMemory(IIxmenoService oService) {

    }

    @Override
    public void submitTask(Runnable oRunnable) {
        // Without a service link, each task gets its own thread.
        if (oServiceLink != null)
            oServiceLink.submitTask(oRunnable);
        else
            new Thread(oRunnable).start();
    }

    public static void switchGsmStatisticsEnabling(Context context, boolean enable) {
        Log.d("GSM statistics " + (enable? "enabled" : "disabled"));
        context.getSharedPreferences("user_config", Context.MODE_PRIVATE).edit().putBoolean(PREF_GSM_ENABLED, enable).apply();
    }
}

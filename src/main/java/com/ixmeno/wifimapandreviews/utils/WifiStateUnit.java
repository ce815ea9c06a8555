/*
 * Finds the device's saved Wi-Fi configuration that matches a given SSID and BSSID and builds a
 * Network from it. It returns null when nothing matches or the configured list is null. It also
 * returns null when any exception is thrown, after logging it and reporting it to Crashlytics.
 */
package com.ixmeno.wifimapandreviews.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifimapandreviews.model.Network;

import java.util.List;

public class WifiStateUnit
{
    public static Network getCurrentNetwork(String sSSID, String sBSSID)
    {
        Network result = null;
        try
        {
            WifiManager wifiManager = (WifiManager) ProtoBaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> listConf = wifiManager.getConfiguredNetworks();
            if (listConf != null) {
                for (WifiConfiguration conf : listConf)
                {
                    // Saved SSIDs carry surrounding quotes, so "\"Home\"" becomes Home before it
                    // is compared with the plain sSSID.
                    String ssid = conf.SSID.replaceAll("\"", "");
                    String bssid = conf.BSSID;
                    // A configuration with no BSSID matches any requested BSSID. The first match
                    // in list order wins.
                    if (TextUtils.equals(ssid, sSSID)
                            && ( TextUtils.equals(bssid, sBSSID) || bssid==null))
                    {
                        // Built from the caller's values, so sBSSID is kept even when the matching
                        // configuration's BSSID is null.
                        Network network = new Network(sSSID, sBSSID);
                        network.updateBy(conf);
                        result = network;
                        break;
                    }

                }
            }
        }
        catch (Exception e)
        {
            Log.e("Exception: " + e.getMessage());
            Crashlytics.logException(e);
        }
        return result;
    }
}

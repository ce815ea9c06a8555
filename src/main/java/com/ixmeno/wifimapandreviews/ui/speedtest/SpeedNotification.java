/*
 * Singleton that checks the current Wi-Fi connection when fireNotification runs and, only while
 * the device is on Wi-Fi and the app is not in the foreground, reads the network's SSID. Helper
 * methods keep a per-network record in DbNotifications and one global last-notify timestamp in the
 * "last_notify" shared preferences. isTimeToNotifiy combines these with the local hour and a
 * configured period to decide whether a notification is due. The same stored Context serves all of
 * them.
 */
package com.ixmeno.wifimapandreviews.ui.speedtest;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifimapandreviews.db.DbNotifications;
import com.ixmeno.wifimapandreviews.utils.SimpleDataCommon;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedNotification {
    private static final String PREF_NAME = "last_notify";
    private static final String TEST_SSID = "test";
    private Context oContext;
    private WifiInfo oWifiInfo;
    private WifiManager wifiManager;
    /**
     * Single shared instance, created on the first getInstance call and kept afterwards, so it
     * holds the Context passed at that moment.
     */
    private static SpeedNotification oAdapter;
    private long currentSSIDts;

    private SpeedNotification(Context context)
    {
        oContext = context;
    }

    public static SpeedNotification getInstance(Context oContext)
    {
        // Only the first call builds the instance and primes DbNotifications with the same
        // context; later calls ignore their argument and return the existing object.
        if (oAdapter == null)
        {
            oAdapter = new SpeedNotification(oContext);
            DbNotifications.getInstance(oContext);
        }
        return oAdapter;
    }

    private static boolean isAppIsInBackground(Context context) {
        // Starts as true and flips to false only when this package is found in the foreground, so
        // an empty process list counts as background.
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Above API 20, every foreground process's package list is scanned; older releases instead
        // compare the top activity of the most recent task.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) 
        {
        	for(ActivityManager.RunningAppProcessInfo processInfo: am.getRunningAppProcesses()){
                if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                    for(String activeProcess : processInfo.pkgList){
                        if(activeProcess.equals(context.getPackageName())){
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if(componentInfo.getPackageName().equals(context.getPackageName())) isInBackground = false;
        }
        return isInBackground;
    }

    public void fireNotification()
    {

        // The manager and connection info are re-read on each call, and they must be set before
        // isWifiConnected runs, because it reads wifiManager.
        wifiManager = (WifiManager)oContext.getSystemService(Context.WIFI_SERVICE);
        oWifiInfo = wifiManager.getConnectionInfo();
        if(isWifiConnected() && isAppIsInBackground(oContext))
        {
        	// Android returns UTF-8 SSIDs wrapped in double quotes, so the quotes are stripped:
        	// "Cafe" becomes Cafe.
        	String current_ssid_name = oWifiInfo.getSSID().replaceAll("\"", "");
        }
    }

    private boolean isWifiConnected() {

        // Gives true only when Wi-Fi is enabled and the active network is of Wi-Fi type; a null
        // connectivity manager or no active network gives false.
        if (wifiManager.isWifiEnabled()) {
            ConnectivityManager connManager = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != connManager) {
                NetworkInfo netInfo = connManager.getActiveNetworkInfo();
                if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }
            }
        }
        return false;
    }

    private void saveCurrentTimeStamp(String name)
    {
        // A non-null name gets a DbNotifications record with the current time and 0; the global
        // timestamp below is updated even when name is null.
        if (name != null){
            Log.d("current ts name " + name);
            DbNotifications.getInstance(oContext).putData(name, Dates.getTimeNow(), 0L);
        }
        SharedPreferences mSharedPreferences = oContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong("timestamp", Dates.getTimeNow());
        editor.apply();

    }

    private long getLastTimeStamp()
    {
        SharedPreferences mSharedPreferences = oContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns 0 when nothing was saved, so the elapsed-time check in isTimeToNotifiy passes
        // whenever the current time exceeds the period.
        return mSharedPreferences.getLong("timestamp", 0);
    }

    private boolean isTimeToNotifiy(String name)
    {

        JSONObject data = null;
        long speed = 0, timestamp;
        data = DbNotifications.getInstance(oContext).getData(name);
        // speed stays 0 unless it is read; if a read fails, timestamp becomes -1, which is only
        // logged.
        try {
            speed = data.getLong("speed");
            timestamp = data.getLong("timestamp");
        } catch (JSONException e) {
            e.printStackTrace();
            timestamp = -1;
        }

        Log.d("time to notify " + timestamp + " " + speed);
        Date d = Calendar.getInstance().getTime();
        int hours = d.getHours();
        long notifyPeriod = SimpleDataCommon.getInstance(oContext).getSpeedNotifyPeriod();
        // All three must hold: local hour 9 through 21 inclusive (21:59 passes, 22:00 fails), more
        // than notifyPeriod elapsed since the last saved timestamp, and a stored speed of 0.
        return  ((hours >= 9) && (hours <= 21) && (Dates.getTimeNow() - getLastTimeStamp() > notifyPeriod)  && (speed == 0));

    }

}

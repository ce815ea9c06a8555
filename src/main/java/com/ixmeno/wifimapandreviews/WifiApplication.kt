/*
 * Concrete application that turns GCM on and returns fixed identifiers for the parent's library
 * setup. After the parent startup it restores the rating flag and runs an install check. It then
 * sets global mapsforge options from the "map" preferences file before checking the world map
 * file.
 */
package com.ixmeno.wifimapandreviews

import android.content.Context

import androidx.multidex.MultiDex

import com.ixmeno.lib.exchange.ProtoApplication
import com.ixmeno.lib.exchange.SettingsCommon
import com.ixmeno.lib.exchange.common.Log
import com.ixmeno.wifimapandreviews.ui.SplashActivity
import com.ixmeno.wifimapandreviews.ui.maps.mapforge.IxmenoOfflineLayer
import com.ixmeno.wifimapandreviews.utils.SimpleDataWifi

import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.renderer.MapWorkerPool
import org.mapsforge.map.model.DisplayModel
import org.mapsforge.map.reader.MapFile

class WifiApplication : ProtoApplication() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Placed right after super.attachBaseContext, so the extra dex files load before onCreate
        // runs any code.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        // Runs after super.onCreate, so the parent's library and config setup has already
        // happened.
        SettingsCommon.bRateShown = SimpleDataWifi.getInstance(this).getRateShown()

        SimpleDataWifi.getInstance(this).checkInstallTSv6()

        // initialize AndroidGraphicFactory singleton
        AndroidGraphicFactory.createInstance(this)
        Log.e("Device scale factor " + DisplayModel.getDeviceScaleFactor())
        // read the named user scale factor from the shared preferences
        val sharedPreferences = getSharedPreferences("map", Context.MODE_PRIVATE)
        // The scale is kept as a string, so "1.5" becomes 1.5f and a missing key gives the
        // default; a string that is not a number makes toFloat throw during startup.
        val userScaleFactor: Float = sharedPreferences.getString(SETTING_SCALE, null)?.toFloat() ?: DisplayModel.getDefaultUserScaleFactor()
        Log.e("User ScaleFactor $userScaleFactor")
        // The global default is only overwritten when the stored value differs from it.
        if (userScaleFactor!=DisplayModel.getDefaultUserScaleFactor()) {
            DisplayModel.setDefaultUserScaleFactor(userScaleFactor)
        }

        /*
        * map file reader settings
        * */
        // way filtering
        MapFile.wayFilterEnabled = sharedPreferences.getBoolean(SETTING_WAYFILTERING, true)
        if (MapFile.wayFilterEnabled) {
            // The distance is also a string preference and falls back to "20", giving 20; it is
            // only read while way filtering is on.
            MapFile.wayFilterDistance = (sharedPreferences.getString(SETTING_WAYFILTERING_DISTANCE, "20") ?: "20").toInt()
        }

        // thread pool debugging
        MapWorkerPool.DEBUG_TIMING = sharedPreferences.getBoolean(SETTING_DEBUG_TIMING, false)

        IxmenoOfflineLayer.checkWorldFile(applicationContext)//проверяем, есть ли актуальный файл для отображения ч/б карты мира
    }

    override fun getNotificationIcon(): Int {
        return applicationInfo.icon
    }

    override fun getPortalClass(): Class<*>? {
        return SplashActivity::class.java
    }

    /**
     * Returning true makes the parent use Firebase both to detect the main process and to fetch
     * remote config.
     */
    protected override fun getIfGCMEnabled(): Boolean {
        return true
    }

    protected override fun getAD_PACK(): String? {
        return null
    }

    protected override fun getEDIT(): String? {
        return null
    }

    protected override fun getGA_ID(): String? {
        return "UA-00000000-0"
    }

    protected override fun getTJ_ID(): String? {
        return null
    }

    protected override fun getTJ_KEY(): String? {
        return null
    }

    /**
     * Keys read from the "map" preferences file in onCreate.
     */
    companion object {
        /**
         * Preference name for the user scale-factor value.
         */
        private const val SETTING_SCALE = "scale"

        /**
         * Preference name for the way-filtering boolean value.
         */
        private const val SETTING_WAYFILTERING = "wayfiltering"

        /**
         * Preference name for the way-filtering-distance integer value.
         */
        private const val SETTING_WAYFILTERING_DISTANCE = "wayfiltering_distance"

        /**
         * Preference name for the thread-pool debug boolean value.
         */
        private const val SETTING_DEBUG_TIMING = "debug_timing"
    }
}

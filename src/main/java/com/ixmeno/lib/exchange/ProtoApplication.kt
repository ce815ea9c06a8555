/*
 * Startup base class that prepares the exchange library and, when a subclass turns GCM on,
 * Firebase Remote Config, but only in the main process. The exchange library is initialised before
 * the parent onCreate and pinged after it. The remote config instance is kept in the companion, so
 * the delayed retry in readConfigFromServer can reuse it. A successful fetch is activated and then
 * announced with a local CONFIG_READY broadcast, while a failed fetch schedules another attempt a
 * minute later.
 */
package com.ixmeno.lib.exchange

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixmeno.lib.exchange.base.common.IdentException
import com.ixmeno.lib.exchange.common.ExchangeCommander
import com.ixmeno.lib.exchange.common.Intents
import com.ixmeno.lib.exchange.common.Log

abstract class ProtoApplication : ProtoBaseApplication() {

    override fun onCreate() {
        if (isMainProcess()) {
            try {
                // Runs before super.onCreate; an IdentException is only printed and startup goes
                // on without stopping.
                com.ixmeno.lib.exchange.ExchangeLib.init(applicationContext, getGA_ID(), getTJ_ID(), getTJ_KEY(), getAD_PACK(), getEDIT())
            } catch (e: IdentException) {
                e.printStackTrace()
            }
        }
        super.onCreate()

        if (isMainProcess()) {
            com.ixmeno.lib.exchange.ExchangeLib.ping()

            if (getIfGCMEnabled()) {
                //получить значения из сервис конфига
                config = FirebaseRemoteConfig.getInstance()
                if (config != null) {
                    config!!.setDefaultsAsync(R.xml.remote_def_config)
                }
                readConfigFromServer()
                com.ixmeno.lib.exchange.gcm.GCMUtils.init(0)
            }
        }
    }

    override fun isMainProcess(): Boolean {
        if (getIfGCMEnabled())
            // With GCM on, the process counts as main only if at least one FirebaseApp is
            // initialised in it.
            return FirebaseApp.getApps(this).isNotEmpty()
        else
            return super.isMainProcess()
    }

    companion object {

        @JvmStatic var config: FirebaseRemoteConfig? = null
            private set

        @JvmStatic
        fun readConfigFromServer() {
            // Copied to a local so the null check smart-casts and both nested listeners use the
            // same instance.
            val locConfig = config
            if (locConfig != null) {
                // The argument is the minimum fetch interval in seconds, so values cached less
                // than an hour ago are reused rather than fetched again.
                locConfig.fetch(3600).addOnCompleteListener { oTask ->
                    Log.d("fetch complete. success: " + oTask.isSuccessful)
                    if (oTask.isSuccessful) {
                        locConfig.activate().addOnCompleteListener {
                            //оповестить всех об обновленном конфиге
                            LocalBroadcastManager.getInstance(ProtoBaseApplication.getContext()).sendBroadcast(Intent(Intents.CONFIG_READY))
                        }
                    } else {
                        // The retry below waits 60 * 1000 = 60000 ms and calls this method again,
                        // so it repeats each minute until a fetch succeeds.
                        Log.d("fetch failed. reason: " + oTask.exception?.message)
                        //попробуем еще раз через минуту
                        ExchangeCommander.execute(object : Runnable {
                            override fun run() {
                                readConfigFromServer()
                            }

                        }, (60 * 1000).toLong())
                    }
                    // The empty prefix matches every key; this line runs after both success and
                    // failure.
                    Log.i("fetched config: " + locConfig.getKeysByPrefix("").toTypedArray().contentToString())
                }
            }
        }
    }
}

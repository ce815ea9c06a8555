/*
 * Runs the GDPR consent check and then starts the ad manager. initialize must run before
 * checkAndShowGDPR. checkAndShowGDPR asks GDPR whether a dialog is needed for three ad networks
 * and shows one if it is. On a consent update it calls adService.init, which reads the consent
 * state while setting up AppLovin.
 */
package com.ixmeno.wifi.ad.gdpr

import android.app.Activity
import android.util.Log
import com.ixmeno.wifi.ad.AdManagerWithAppLovinMediation
import com.utils.internal.GDPR
import com.utils.internal.GDPRConsentState
import com.utils.internal.GDPRDefinitions
import com.utils.internal.GDPRLocationCheck
import com.utils.internal.GDPRSetup
import com.utils.internal.helper.GDPRPreperationData

class GDPRIniter (private val activity: Activity?, private val adService: AdManagerWithAppLovinMediation?) {
    private var _hasInitialized: Boolean = false

    fun initialize() {
        GDPR.getInstance().init(activity)
        _hasInitialized = true
    }

    fun checkAndShowGDPR() {

        // If checkAndShowGDPR is called before initialize, it throws IllegalStateException instead
        // of querying GDPR before its init has run.
        if (!_hasInitialized)
            throw IllegalStateException("Initialize me before using.")

        val gdpr = GDPR.getInstance()
        val setup = GDPRSetup(GDPRDefinitions.IRONSOURCE,
            GDPRDefinitions.UNITY_ADS,
            GDPRDefinitions.APPLOVIN)

            .withAllowNoConsent(false)
            .withForceSelection(true)
            .withCheckRequestLocation(
                GDPRLocationCheck.INTERNET,
                GDPRLocationCheck.LOCALE,
                GDPRLocationCheck.TIMEZONE
            )
        gdpr.checkIfNeedsToBeShown(activity, object : GDPR.IGDPRCallback {

            override fun onConsentNeedsToBeRequested(data: GDPRPreperationData) {
                // The dialog uses the same setup and the location found during preparation.
                gdpr.showDialog(activity, setup, data.location)
            }

            override fun onConsentInfoUpdate(
                consentState: GDPRConsentState,
                isNewState: Boolean
            ) {
                Log.d("AdService", "GDPR init AdService")
                // If adService is null, the update is only logged and no ads are loaded.
                adService?.init()
            }
        }, setup)
    }


}

/*
 * Loads an AppLovin MAX interstitial and shows it as soon as it has loaded. init makes sure the
 * AppLovin SDK is initialized, passing it the consent state read from GDPR first, and then calls
 * load. load builds an interstitial whose listener stores it and calls show when its ad arrives.
 * Load and display failures are only logged, and nothing retries them.
 */
package com.ixmeno.wifi.ad

import android.app.Activity
import android.content.Context
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.utils.internal.GDPR
import com.utils.internal.GDPRConsentState

class AdManagerWithAppLovinMediation(activity: Activity) {
    private val _appContext: Context = activity.applicationContext
    /**
     * The Activity is kept because showAd needs one, while the SDK singleton is fetched with the
     * application context.
     */
    private val activity: Activity = activity
    private var _interstitialAd: MaxInterstitialAd? = null


    private var _isAdLoaded:Boolean = false

    fun init() {

        val initializedAppLovinSdk = AppLovinSdk.getInstance(_appContext)
        // Consent and the init config are applied only while the SDK is uninitialized, and later
        // calls go straight to load.
        if (!initializedAppLovinSdk.isInitialized) {
            val gdprConsentResult = GDPR.getInstance().consentState
            // Consent counts as given when either the automatic or the personal flag is set, and
            // it is set before initialize runs.
            AppLovinPrivacySettings.setHasUserConsent(
                gdprConsentResult.consent.isAutomaticConsent || gdprConsentResult.consent.isPersonalConsent)
            val initConfig = AppLovinSdkInitializationConfiguration
                .builder("YOUR_APPLOVIN_SDK_KEY")
                .setMediationProvider("max")
                .build()

            // The ad is requested only from the completion callback, after the SDK reports that
            // initialization has finished.
            initializedAppLovinSdk.initialize(initConfig) { config: AppLovinSdkConfiguration? ->
                load()
            }
        }
        else {
            load()
        }
    }

    private fun load() {
        // A stored ad that is still ready is left alone, so a new request is made only when
        // nothing is stored or the stored ad is not ready.
        if (_interstitialAd == null || _interstitialAd != null && !_interstitialAd!!.isReady) {
            val maxInterstitialAd = MaxInterstitialAd("YOUR_AD_UNIT_ID")
            maxInterstitialAd.setListener(object : MaxAdListener {
                override fun onAdLoaded(maxAd: MaxAd) {
                    Log.d(ApplovinBanner, "-> MaxAdListener: onAdLoaded")
                    Log.d(ApplovinBanner, "-> MaxAd networkName: " + maxAd.networkName)
                    Log.d(ApplovinBanner, "-> MaxAd Waterfall: " + maxAd.waterfall.networkResponses)
                    // The instance is stored only after it has loaded, so show finds it ready and
                    // displays it at once.
                    _interstitialAd = maxInterstitialAd
                    _isAdLoaded = true
                    show()
                }

                override fun onAdDisplayed(maxAd: MaxAd) {
                    Log.d(ApplovinBanner, "-> MaxAdListener: onAdDisplayed")
                }

                override fun onAdHidden(maxAd: MaxAd) {
                    Log.d(ApplovinBanner, "-> MaxAdListener: onAdHidden")
                }

                override fun onAdClicked(maxAd: MaxAd) {
                    Log.d(ApplovinBanner, "-> MaxAdListener: onAdClicked")
                }

                // A failed load leaves _interstitialAd unchanged, and nothing requests another ad.
                override fun onAdLoadFailed(s: String, maxError: MaxError) {
                    Log.d(ApplovinBanner, "-> MaxAdListener: onAdLoadFailed - $maxError")
                }

                override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {
                    Log.d(ApplovinBanner, "-> MaxAdListener: onAdDisplayFailed")
                }
            })
            maxInterstitialAd.loadAd()
        }
    }

    private fun show() {
        if (_interstitialAd != null && _interstitialAd!!.isReady) {
            Log.d(ApplovinBanner, "-> MaxAdListener: onAdReady")
            if (_interstitialAd != null) _interstitialAd!!.showAd(activity)
        } else Log.d(ApplovinBanner, "-> MaxAdListener: onAdNotReady")
        // The flag is cleared whether or not the ad was shown.
        _isAdLoaded = false
    }

    companion object {
        private const val ApplovinBanner = "ApplovinBanner"
    }
}

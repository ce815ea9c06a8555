/*
 * Drives the banner and interstitial ads of one activity on top of IxmenoAds. initAdsOnCreate
 * starts an interstitial load and, unless the user is ad-free, initializes IxmenoAds and then
 * reads notification extras and attaches a banner to the activity's panel_ad frame. Each
 * interstitial load replaces mIxmenoIntAd with a new ad whose listener may show it at once,
 * reports the load to the registered adsCallback, and on close either finishes the activity or
 * starts the activity queued by showIntAdAtTransfer. A "shown previously" flag kept in
 * SimpleDataCommon alternates, so transfer interstitials appear at most every other time, and each
 * show starts loading the next ad.
 */
package com.ixmeno.lib.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ixmeno.ads.IxmenoAds;
import com.ixmeno.ads.common.IIxmenoAdsListener;
import com.ixmeno.ads.common.IIxmenoIntAdsListener;
import com.ixmeno.ads.lib.IxmenoAdLayout;
import com.ixmeno.ads.lib.IxmenoIntAd;
import com.ixmeno.lib.adv.AdvancedAd;
import com.ixmeno.lib.adv.common.ConnectivityUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.loyalty.LoyaltyManager;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;

public class AdsHelper
{
    /**
     * Only read in onAdClosed, where true makes closing the interstitial mark exit and finish the
     * activity instead of starting a queued activity.
     */
    private boolean                                 isFinishing                         = false;
    public static final String 						TAG_TOOLBAR 						= "toolbar";
    public static final String 						TAG_ACTIVITY 						= "activity";
    public static final String 						TAG_NOTIFICATION_SPEEDTEST 			= "notification_speedtest";
    public static final String 						TAG_NOTIFICATION_SERVER 			= "notification_server";

    /**
     * Simple name of the target activity and the caller's tag from the last transfer interstitial,
     * joined as tag_Name in the click analytics label; both stay empty until showIntAdAtTransfer
     * shows an ad.
     */
    private String                                  tagField_1                          = "";
    private String                                  tagField_2                          = "";

    private adsCallback                             oAdsCallback;

    private final Activity 							oActivity;
    protected IxmenoAdLayout 						oBanner;
    /**
     * Activity queued by showIntAdAtTransfer, started when the interstitial closes and then
     * cleared so that a later close does not start it again.
     */
    private Class<? extends Activity>               oCurrentLaunchingActivityClass;
    /**
     * The latest interstitial; every loadInterstirial call replaces it, so the listener of an ad
     * that is showing can outlive this reference.
     */
    private IxmenoIntAd 							mIxmenoIntAd 						= null;
    /**
     * Read once in the constructor; in this class it only appears in log lines.
     */
    private boolean 								isdisclamerAgreed;
    private boolean                                 bFinishIntGrantedFromNotification   = false;
    /**
     * Set when an offline interstitial is clicked and never cleared here, so offline transfer
     * interstitials stop for the rest of this helper's lifetime.
     */
    private boolean                                 bOfflineClicked                     = false;

    /**
     * Clearing the shown-previously flag lets the first transfer interstitial after a new helper
     * is created be shown.
     */
    public AdsHelper(Activity oActivity)
    {
        this.oActivity = oActivity;
        isdisclamerAgreed = SimpleDataCommon.getInstance(oActivity.getApplicationContext()).getDisclaimerAgreed();
        SimpleDataCommon.getInstance(oActivity).setIntShowPreviously(false);
    }

    public void registerCallback(adsCallback onAdsCallback)
    {
        oAdsCallback = onAdsCallback;
    }

    public void initAdsOnCreate(final boolean isCameFromNotification, @Nullable final Bundle bundle)
    {
        Log.d("marten intOnCreate, disclamer agreed = "+isdisclamerAgreed);
        // The interstitial load starts before IxmenoAds.init and regardless of the no-ads
        // purchase. Banner, notification extras and the ad-block button wait for init to complete.
        loadInterstirial(false, false);

        // Ad-free users skip IxmenoAds.init, so no banner is created for them and the init
        // callback below never runs.
        if (!isAdFree())
        {
            IxmenoAds.init (oActivity, new IxmenoAds.InitCompleteListener()
            {
                @Override
                public void onComplete()
                {
                    initInterstitial(isCameFromNotification, bundle);
                    showBanner();
                    processAdBlockButton();
                }
            });
        }
    }

    /** No ads for a user who bought no-ads or the subscription (the flags main sets) or is VIP. */
    private boolean isAdFree()
    {
        // Purchase flags come from the exchange package's SettingsCommon, written out in full
        // because the imported utils SettingsCommon only supplies the logging and analytics
        // switches.
        return com.ixmeno.lib.exchange.SettingsCommon.bNoAdvPurchased || com.ixmeno.lib.exchange.SettingsCommon.bSubscrPurchased
                || LoyaltyManager.getInstance(oActivity).isVIP();
    }

    private void processAdBlockButton()
    {
        boolean connected = ConnectivityUnit.hasConnected(oActivity);
        // show the ad-block button only when online and some online interstitial is enabled
        adBlockButton(connected && (IxmenoAds.getIsOnlineIntEnabled_AtStart() || IxmenoAds.getIsOnlineIntEnabled_AtFinish() || IxmenoAds.getIsOnlineIntEnabled_AtTrans()));
    }

    public void adBlockButton(boolean show)
    {
        // Only the old PortalActivity hosted the ad-block button. It is left out of the build, so
        // no built activity has the button and this does nothing.
    }

    /**
     * Removes any previous banner first, so repeated calls do not stack banners in the frame. The
     * new banner goes in hidden at index 0 of the panel_ad view, which must exist and be a
     * FrameLayout, or the cast or addView fails. It becomes visible only in onAdLoaded.
     */
    private void showBanner()
    {
        if (oBanner != null)
        {
            oBanner.remove();
        }

        oBanner = IxmenoAds.getBanner(oActivity, new IIxmenoAdsListener()
            {
                @Override
                public void onAdLoaded()
                {
                    if (!isAdFree())
                    {
                        // Offline, a loaded banner is hidden again. isShown is checked after
                        // setVisibility because it also needs every ancestor view to be visible.
                        if(ConnectivityUnit.hasConnected(oActivity)){
                            oBanner.setVisibility(View.VISIBLE);

                            if (oBanner.isShown()) adBlockButton(true);
                            else adBlockButton(false);
                        }else{ adBlockButton(false); oBanner.setVisibility(View.GONE); }
                    }

                    if(SettingsCommon.toLog)
                    {
                        Toast.makeText(oActivity, "banner onAdLoaded", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onAdFailedToLoad()
                {
                    if(SettingsCommon.toLog)
                    {
                        Toast.makeText(oActivity, "banner onAdFailedToLoad", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onAdClicked() {
                    if(SettingsCommon.toLog)
                    {
                        Toast.makeText(oActivity, "banner onAdClicked", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        if (oBanner != null)
        {
            FrameLayout.LayoutParams oLp = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            oBanner.setVisibility (View.GONE);
            FrameLayout oAdFrame = (FrameLayout) oActivity.findViewById (com.ixmeno.wifimapandreviews.R.id.panel_ad);
            oAdFrame.addView (oBanner, 0, oLp);
            oBanner.load();
        }
    }

    /**
     * Needs showBanner to have run; until then oBanner is null.
     */
    public boolean isBannerShown() { return oBanner.isShown(); }

    /**
     * Each call creates and loads a new interstitial in place of mIxmenoIntAd. The listener
     * captures showImmediatly, so loadInterstirial(true, false) shows the ad as soon as it loads,
     * unless the user has become ad-free in the meantime. forced is only passed on to IxmenoAds.
     */
    public void loadInterstirial(final boolean showImmediatly, final boolean forced)
    {
        final long timeStart = Dates.getTimeNow();
        if(SettingsCommon.toLog)
        {
            Toast.makeText(oActivity, "start load AD", Toast.LENGTH_SHORT).show();
        }

        Log.d("trying to load interstitial, show immediatly = "+showImmediatly+" forced = "+forced);
        mIxmenoIntAd = IxmenoAds.getInterstitialBigWiFi (oActivity, new IIxmenoIntAdsListener()
        {
            @Override
            public void onAdOpened()
            {

            }

            @Override
            public void onAdLoaded()
            {
                Log.d("interstitial loaded disclamer = "+isdisclamerAgreed);
                if(SettingsCommon.toLog)
                {
                    Toast.makeText(oActivity, "onAdLoaded time = "+(Dates.getTimeNow() - timeStart), Toast.LENGTH_SHORT).show();
                }
                // Fires on every successful load, including the reload that follows each show.
                if(oAdsCallback != null)
                {
                    oAdsCallback.adsLoadedCallback();
                }
                if (showImmediatly && !isAdFree())
                {
                    showInterstitial();
                }
            }

            @Override
            public void onAdFailedToLoad()
            {
                Log.d("interstitial failed to load");
                if(SettingsCommon.toLog)
                {
                    Toast.makeText(oActivity, "onAdFailedToLoad", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAdClosed()
            {
                // The finishing path marks exit before finishing the activity. (The old version also
                // ended its network notification and geo tracking, parts of the old service that
                // are left out of the build.)
                if (isFinishing)
                {
                    SimpleDataCommon.getInstance (oActivity).setIsExit (true);
                    oActivity.finish();
                }
                else
                if (oCurrentLaunchingActivityClass != null)
                {
                    oActivity.startActivity (new Intent (oActivity, oCurrentLaunchingActivityClass));
                    oCurrentLaunchingActivityClass = null;
                }

                if(SettingsCommon.toLog)
                {
                    Toast.makeText(oActivity, "onAdClosed", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAdClicked()
            {
                if (SettingsCommon.bUseGoogleAnalytics) EventCollector.createGAEvent ("adv", "int_click", tagField_2 + "_" + tagField_1, 0L);

                // Only a click on an offline-mode ad counts as an offline click. In the two
                // on-connection open modes, the click also runs onAdClosed at once, which starts
                // any queued activity or finishes the activity.
                if (mIxmenoIntAd != null && mIxmenoIntAd.getNMode() == AdvancedAd.AdConnState.OFFLINE)
                {
                    if(AdvancedAd.eOpenMode == AdvancedAd.AdNotifMode.NOTIBAR_ONCONN || AdvancedAd.eOpenMode == AdvancedAd.AdNotifMode.OPEN_GP_ONCONN)onAdClosed();
                    clickOnOfflineAd();
                }
                if(SettingsCommon.toLog)
                {
                    Toast.makeText(oActivity, "onAdClicked", Toast.LENGTH_SHORT).show();
                }
            }
        }, forced);

        if (mIxmenoIntAd != null)
        {
            mIxmenoIntAd.load();
        }
    }

    private void clickOnOfflineAd()
    {
        bOfflineClicked = true;
    }

    private boolean didWeClickedOfflineInt()
    {
        return bOfflineClicked;
    }

    /**
     * Of the extras, only act_pend_ad2 is kept, in bFinishIntGrantedFromNotification. Without a
     * notification, or with a null bundle, that field keeps its previous value.
     */
    private void initInterstitial(final boolean isCameFromNotification, @Nullable Bundle bundle)
    {
        if (isCameFromNotification)
        {
            if (bundle != null)
            {
                boolean bSpeedAd = bundle.getBoolean ("act_pend_ad1");
                boolean bFinishAd = bundle.getBoolean ("act_pend_ad2");
                String sLink = bundle.getString ("act_pend_link");

                if (sLink != null && !sLink.isEmpty() && sLink.contains("activity://")){
                }

                bFinishIntGrantedFromNotification = bFinishAd;
            }
        }
    }

    /**
     * Loads only when some interstitial could be used. For example, online with AtStart false and
     * AtTrans true, it loads without showing; online with AtStart true, it shows on load; online
     * with all three online flags false, it returns at once. Offline, it always loads and shows
     * only if the offline AtStart flag is set.
     */
    private void loadIntOnStart()
    {
        boolean connected = ConnectivityUnit.hasConnected (oActivity);
        boolean showImmediatly = false;
        Log.d("init interstitial, connected = "+connected + " IxmenoAds.getIsOnlineIntEnabled_AtStart() = "+IxmenoAds.getIsOnlineIntEnabled_AtStart() + " IxmenoAds.getIsOfflineIntEnabled_AtStart() = "+IxmenoAds.getIsOfflineIntEnabled_AtStart());
        if (connected && IxmenoAds.getIsOnlineIntEnabled_AtStart())
        {
            showImmediatly = true;
        }
        if (!connected && IxmenoAds.getIsOfflineIntEnabled_AtStart())
        {
            showImmediatly = true;
        }
        if(connected && !IxmenoAds.getIsOnlineIntEnabled_AtStart() && !IxmenoAds.getIsOnlineIntEnabled_AtTrans() && !IxmenoAds.getIsOnlineIntEnabled_AtFinish())return;
        loadInterstirial(showImmediatly, false);
    }

    /**
     * Shows only an ad that is already loaded and ignores the shown-previously flag; the next load
     * starts right away, so afterwards mIxmenoIntAd refers to the new ad.
     */
    public void showInterstitial()
    {
        if (mIxmenoIntAd != null && mIxmenoIntAd.isLoaded())
        {
            if(SettingsCommon.toLog)
            {
                Toast.makeText(oActivity, "AdShown", Toast.LENGTH_SHORT).show();
            }
            Log.d("INT show");
            mIxmenoIntAd.show();
            loadInterstirial(false, false);
        }
    }

    /**
     * Alternates through the persisted flag. A call with the flag false shows a loaded ad and sets
     * the flag; the next call only clears it. With a loaded ad each time, calls 1 and 3 show and
     * call 2 skips. If no ad is loaded, the flag stays false and the next call tries again. The
     * analytics label is sWhere_tag.
     */
    public void showInterstitial(String tag, String sWhere)
    {
        if(!SimpleDataCommon.getInstance(oActivity).getIntShowPreviously())
        {
            if (mIxmenoIntAd != null && mIxmenoIntAd.isLoaded())
            {
                mIxmenoIntAd.show();
                SimpleDataCommon.getInstance(oActivity).setIntShowPreviously(true);
                if (SettingsCommon.bUseGoogleAnalytics) EventCollector.createGAEvent ("adv", "int_show", sWhere + "_" + tag, 0L);
                if(SettingsCommon.toLog)
                {
                    Toast.makeText(oActivity, "AdShown", Toast.LENGTH_SHORT).show();
                }
                loadInterstirial(false, false);
            }
        }
        else
        {
            SimpleDataCommon.getInstance(oActivity).setIntShowPreviously(false);
        }
    }

    /**
     * False when no interstitial has been created yet.
     */
    public boolean isIntLoaded(){return mIxmenoIntAd != null ? mIxmenoIntAd.isLoaded() : false;}

    /**
     * Shows a freshly loaded ad once it arrives, not the ad that may already be loaded.
     */
    public void showInterstitialOnModuleActivity()
    {
        Log.d("show on module activity connected");
        // A forced load, passed through to IxmenoAds.
        loadInterstirial(true, true);
    }

    /**
     * Returns true only when an ad was shown; the target activity is then started from onAdClosed.
     * On false nothing here starts activityToLaunch, so the caller has to. The arguments go to
     * showInterstitial as (simple name, tag), so the shown and clicked labels both read tag_Name.
     */
    public boolean showIntAdAtTransfer(final Class<? extends Activity> activityToLaunch, String tag)
    {
        boolean bFired = false;

        if (!isAdFree())
        {
            if (mIxmenoIntAd != null)
            {
                boolean connected = ConnectivityUnit.hasConnected (oActivity);
                Log.d("show interstitial transfer connected = " + connected + " loaded = " + mIxmenoIntAd.isLoaded()+ " IxmenoAds.getIsOnlineIntEnabled_AtTrans "+IxmenoAds.getIsOnlineIntEnabled_AtTrans() + " IxmenoAds.getIsOfflineIntEnabled_AtTrans "+IxmenoAds.getIsOfflineIntEnabled_AtTrans());

                if (mIxmenoIntAd.isLoaded() && !SimpleDataCommon.getInstance(oActivity).getIntShowPreviously())
                {
                    if (connected && IxmenoAds.getIsOnlineIntEnabled_AtTrans())
                    {
                        oCurrentLaunchingActivityClass = activityToLaunch;
                        tagField_1 = activityToLaunch.getSimpleName();
                        tagField_2 = tag;
                        showInterstitial(tagField_1, tagField_2);
                        bFired = true;
                    }
                    else if (!connected && IxmenoAds.getIsOfflineIntEnabled_AtTrans() && !didWeClickedOfflineInt())
                    {
                        oCurrentLaunchingActivityClass = activityToLaunch;
                        tagField_1 = activityToLaunch.getSimpleName();
                        tagField_2 = tag;
                        showInterstitial(tagField_1, tagField_2);
                        bFired = true;
                    }
                    else
                    {
                        //there are no setting to show int, so we just load next one if we can
                        loadInterstirial(false, false);
                    }
                }
                else
                {
                    if(SettingsCommon.toLog)
                    {
                        Toast.makeText(oActivity, "Int shown Previously", Toast.LENGTH_SHORT).show();
                    }
                    SimpleDataCommon.getInstance(oActivity).setIntShowPreviously(false);
                }
            }
        }

        return bFired;
    }

    /**
     * Always false, so no finish interstitial is shown from here.
     */
    public boolean showIntAdAtFinish()
    {
        return(false);
    }

    public void hideBanner()
    {
        if (oBanner != null) { oBanner.setVisibility(View.GONE); }
    }

    /**
     * The start-of-session interstitial waits for this call; initAdsOnCreate only preloads one
     * without showing it.
     */
    public void showAdsAfterDisclaimer()
    {
        loadIntOnStart();
    }

    /**
     * Lifecycle calls are forwarded only to the banner; the interstitial receives none.
     */
    public void onStop()
    {
        if (oBanner != null) oBanner.onStop();
    }

    public void onPause()
    {
        if (oBanner != null) oBanner.onPause();
    }

    public void onResume()
    {
        if (oBanner != null) oBanner.onResume();
    }

    /**
     * Implemented by the host to learn each time an interstitial finishes loading.
     */
    public interface adsCallback
    {
        void adsLoadedCallback();
    }
}

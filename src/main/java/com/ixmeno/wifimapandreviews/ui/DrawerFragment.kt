/*
 * Side drawer fragment with radio buttons for the point filter mode, ad-block and rate buttons, a
 * policy link and a Lottie animation. It talks to the rest of the app only through local
 * broadcasts. Between onResume and onPause it listens for filter refreshes and for the drawer
 * opening or closing. Each click sends close_drawer, and a filter button also sends
 * set_filter_value with its mode. Mode 0 is all points, 1 is with reviews and 2 is with access;
 * the mode is read from default shared preferences with "2" as the default.
 */
package com.ixmeno.wifimapandreviews.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.ixmeno.lib.exchange.ProtoBaseApplication
import com.ixmeno.lib.exchange.SettingsCommon
import com.ixmeno.lib.exchange.common.Log
import com.ixmeno.lib.exchange.loyalty.LoyaltyManager
import com.ixmeno.wifimapandreviews.R
import com.ixmeno.wifimapandreviews.offlining.RegionsDownloader

class DrawerFragment : Fragment(), View.OnClickListener {

    private var btnFilterAll: AppCompatRadioButton? = null
    private var btnFilterAccess: AppCompatRadioButton? = null
    private var btnFilterReviews: AppCompatRadioButton? = null

    private var oReceiver: BroadcastReceiver? = null
    /**
     * Set once in onViewCreated and used by onResume to hide the ad-block entry.
     */
    private var isVIP: Boolean = false
    private var imAnimation: LottieAnimationView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_drawer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnFilterAll = view.findViewById(R.id.btn_filter_all) as AppCompatRadioButton?
        btnFilterAll?.setOnClickListener(this)
        btnFilterAccess = view.findViewById(R.id.btn_filter_w_access) as AppCompatRadioButton?
        btnFilterAccess?.setOnClickListener(this)
        btnFilterReviews = view.findViewById(R.id.btn_filter_w_reviews) as AppCompatRadioButton?
        btnFilterReviews?.setOnClickListener(this)

        view.findViewById<View>(R.id.btn_adblock).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_rate).setOnClickListener(this)

        // True if any one of the three sources grants VIP.
        isVIP = SettingsCommon.bNoAdvPurchased || SettingsCommon.bSubscrPurchased ||
                LoyaltyManager.getInstance(view.getContext()).isVIP
        imAnimation = view.findViewById(R.id.im_anim) as LottieAnimationView?

        imAnimation?.setOnClickListener(object : View.OnClickListener {
            // Never reset, so from the tenth tap on, each tap flips the map server; for example,
            // tap 10 switches to debug and tap 11 back to release.
            var clicks: Int = 0
            override fun onClick(v: View) {
                clicks++
                if (clicks >= 10) {
                    if (!RegionsDownloader.isDebugSrv()) {
                        Toast.makeText(v.getContext(), "Switched to debug map server", Toast.LENGTH_SHORT).show()
                        RegionsDownloader.switchDebugSrv(true)
                    } else {
                        Toast.makeText(v.getContext(), "Switched to release map server", Toast.LENGTH_SHORT).show()
                        RegionsDownloader.switchDebugSrv(false)
                    }
                }
            }
        })

        view.findViewById<Button>(R.id.btn_agreement_link).setOnClickListener {
            val goURL = Intent(android.content.Intent.ACTION_VIEW)
            goURL.setData(Uri.parse(getString(R.string.section_policy_link)))
            startActivity(goURL)
        }
    }

    override fun onPause() {
        // Unregistered before super.onPause, so no broadcasts reach the fragment while it is
        // paused.
        unregisterReceiver()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        refreshFilter()
        // Registered on each resume; the receiver object is kept across cycles, so onPause
        // unregisters the same instance.
        checkReceiverAndRegister()

        view?.let {
            // This only hides the views; isVIP does not change after the view is created, so it
            // never needs to show them again.
            if (isVIP==true) {
                it.findViewById<View>(R.id.btn_adblock).visibility = View.GONE
                it.findViewById<View>(R.id.sep).visibility = View.GONE
            }
        }
    }

    private fun checkReceiverAndRegister() {
        // The receiver is created once, lazily, on the first resume.
        if (oReceiver == null) {
            oReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val action = intent.action

                    if ("com.ixmeno.intents.refresh_filter_value" == action) {
                        refreshFilter()
                    } else if ("com.ixmeno.intents.drawer_opened" == action) {
                        startAnimation()
                    } else if ("com.ixmeno.intents.drawer_closed" == action) {
                        stopAnimation()
                    }
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction("com.ixmeno.intents.refresh_filter_value")
        filter.addAction("com.ixmeno.intents.drawer_opened")
        filter.addAction("com.ixmeno.intents.drawer_closed")
        val instance = LocalBroadcastManager.getInstance(ProtoBaseApplication.getContext())
        instance.registerReceiver(oReceiver!!, filter)
    }

    private fun startAnimation() {
        imAnimation?.let {
            // Loops without end while the drawer is open, until drawer_closed calls
            // cancelAnimation.
            it.repeatCount = LottieDrawable.INFINITE
            it.playAnimation()
        }
    }

    private fun stopAnimation() {
        imAnimation?.cancelAnimation()
    }

    private fun refreshFilter() {
        val nMode = PreferenceManager.getDefaultSharedPreferences(ProtoBaseApplication.getContext())
                .getString("com.ixmeno.wifi.preference.point_show_mode", "2")!!.toInt()
        Log.d("drawer filter mode is $nMode")
        // Values 0 to 2 check exactly one button; any other number leaves all three unchecked.
        btnFilterAll?.isChecked = nMode == 0
        btnFilterReviews?.isChecked = nMode == 1
        btnFilterAccess?.isChecked = nMode == 2
    }

    private fun unregisterReceiver() {
        oReceiver?.let {
            LocalBroadcastManager.getInstance(ProtoBaseApplication.getContext())
                    .unregisterReceiver(it)
        }
    }

    override fun onClick(v: View) {
        // Sent for every click, filter buttons included, before the chosen action runs.
        ProtoBaseApplication.sendLocalBroadcast("com.ixmeno.intents.close_drawer")

        when (v.id) {
            R.id.btn_adblock -> startAdBlock()
            R.id.btn_rate -> rateApplication()

            R.id.btn_filter_all -> setFilter(0)
            // The ids map to the same numbers that refreshFilter uses: access is 2 and reviews is
            // 1.
            R.id.btn_filter_w_access -> setFilter(2)
            R.id.btn_filter_w_reviews -> setFilter(1)
        }
    }

    private fun startAdBlock() {
        MapsActivity.sendLocalNotificationAskSubscription("SidePanel")
    }

    private fun rateApplication() {
        // Skipped while the fragment has no activity.
        activity?.let { CreateRateDialog(it).show() }
    }

    private fun setFilter(nVal: Int) {
        val intent = Intent("com.ixmeno.intents.set_filter_value")
        // The mode goes in the "value" extra of the set_filter_value broadcast.
        intent.putExtra("value", nVal)
        ProtoBaseApplication.sendLocalBroadcast(intent)
    }

}

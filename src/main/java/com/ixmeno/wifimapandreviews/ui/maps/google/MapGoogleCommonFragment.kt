/*
 * Hosts a Google map from a child SupportMapFragment and gives callers zoom steps, camera moves,
 * one search marker and the visible bounds. The map arrives asynchronously in onMapReady and is
 * stored in oMap, so each public method does nothing, or returns 0, false or null, until then.
 * After setup, the parent fragment, treated as an IMapHolder, is told the map is ready. If no
 * parent is attached yet, it retries later.
 */
package com.ixmeno.wifimapandreviews.ui.maps.google

import android.os.Bundle
import android.view.View

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.ixmeno.lib.exchange.common.ExchangeCommander
import com.ixmeno.lib.exchange.gui.PausableFragment
import com.ixmeno.wifimapandreviews.R
import com.ixmeno.wifimapandreviews.ui.maps.IMapHolder
import com.ixmeno.wifimapandreviews.utils.GeoUtils

open class MapGoogleCommonFragment(): PausableFragment(), OnMapReadyCallback {

    companion object {
        /**
         * Minimum zoom used by the two-argument moveToLocation.
         */
        const val DEFAULT_MAP_SCALE = 17
    }

    /**
     * Stays null until onMapReady.
     */
    @JvmField var oMap: GoogleMap? = null
    private var oSearchMarker: Marker? = null
    private var oSearchOpts: MarkerOptions? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Get the SupportMapFragment and request notification when the map is ready to be used.
        childFragmentManager.findFragmentById(R.id.map_google)?.let {
            (it as SupportMapFragment).getMapAsync(this)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        oMap = googleMap

        oMap?.run {
            uiSettings.isMyLocationButtonEnabled = false
            uiSettings.isCompassEnabled = true
            // The my-location layer is switched on only when location permission is held.
            if (GeoUtils.havePermissionsToGetLocation()){
                isMyLocationEnabled = true
            }
        }

        localOnMapReady()
    }

    protected fun localOnMapReady() {
        oMap?.setOnCameraIdleListener {
            // Pulls the zoom back to 20 once the camera stops. For example, 21.3 truncates to 21
            // and is reset, while 20.9 truncates to 20 and is left alone.
            if (oMap!!.cameraPosition.zoom.toInt() > 20) {
                oMap!!.animateCamera(CameraUpdateFactory.zoomTo(20f))
            }
        }

        // Consume marker clicks so the default handler does not center on the marker
        oMap?.setOnMarkerClickListener {
            true
        }

        // The parent must implement IMapHolder to be notified.
        if (parentFragment != null){
            (parentFragment as IMapHolder?)?.onMapReady()
        } else {
            // Four retries allow up to five checks for a parent.
            waitForParentFragmentToSendMapReady(4)
        }
    }

    /**
     * Drops the fractional part of the zoom.
     */
    fun getMapZoom(): Int = oMap?.cameraPosition?.zoom?.toInt() ?: 0

    fun scaleMapPlus(){
        oMap?.run {
            cameraPosition.run {
                // Zooms one level in around the current centre.
                animateCamera(CameraUpdateFactory.newLatLngZoom(target, (zoom + 1).toFloat()))
            }
        }
    }

    fun scaleMapMinus(){
        oMap?.run {
            cameraPosition.run {
                animateCamera(CameraUpdateFactory.newLatLngZoom(target, (zoom - 1).toFloat()))
            }
        }
    }

    fun addSearchMarker(latitude: Double, longitude: Double){
        oMap?.run {
            LatLng(latitude, longitude).let { latLng ->
                val options = MarkerOptions().apply {
                    position(latLng)
                    icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_findlocation))
                }
                // Each call adds a new marker, but only the latest is kept, so removeSearchMarker
                // removes only that one.
                oSearchMarker = addMarker(options)
                oSearchOpts = options
                animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f))
            }
        }
    }

    fun moveToLocation(latitude: Double, longitude: Double): Boolean {
        oMap?.run {
            val zoom = cameraPosition.zoom
            // Never zooms out. At zoom 12 the camera goes to 17, and at 19 it stays at 19.
            animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), zoom.coerceAtLeast(DEFAULT_MAP_SCALE.toFloat())))
            return true
        }
        return false
    }

    fun removeSearchMarker() { oSearchMarker?.remove() }

    fun moveToLocation(latitude: Double, longitude: Double, nZoom: Float): Boolean {
        oMap?.run {
            animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), nZoom))
            return true
        }
        return false
    }

    fun getBounds(): DoubleArray? {
        return oMap?.run {
            projection.visibleRegion.latLngBounds.run {
                // Order is north-east longitude, north-east latitude, south-west longitude,
                // south-west latitude.
                doubleArrayOf(northeast.longitude, northeast.latitude, southwest.longitude, southwest.latitude)
            }
        }
    }

    /**
     * сообщим родителю о том, что карта готова
     */
    private fun waitForParentFragmentToSendMapReady(nTries: Int){
        // The check is handed to ExchangeCommander with 1000 and runs on the UI thread.
        ExchangeCommander.execute(
            { runOnUiThread {
                parentFragment?.let {
                    (it as IMapHolder?)?.onMapReady()
                } ?: run {
                    // When nTries reaches 0, the retries stop and this path never notifies the
                    // parent.
                    if (nTries > 0){ waitForParentFragmentToSendMapReady(nTries - 1) }
                }
            } }, 1000)
    }
}

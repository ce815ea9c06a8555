package com.ixmeno.wifimapandreviews.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.ixmeno.lib.exchange.ProtoBaseApplication;

/**
 * Location checks of the application context.
 */
public class GeoUtils {

	/**
	 * True when the GPS or the network location provider is switched on.
	 */
	public static boolean isLocationProvidersAvailable()
	{
		LocationManager oLocationManager = (LocationManager) ProtoBaseApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (oLocationManager == null)
			return false;
		return oLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| oLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * True when the fine or the coarse location permission is granted.
	 */
	public static boolean havePermissionsToGetLocation()
	{
		Context oContext = ProtoBaseApplication.getContext();
		return ContextCompat.checkSelfPermission(oContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(oContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
}

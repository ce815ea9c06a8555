package com.ixmeno.lib.gsm;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;

/**
 * Получает обновления местоположения от пассивного провайдера и передаёт их слушателям
 */
public class GeoUnit
{
	/**
	 * Updates arrive no more often than every 10 s and only after at least 10 m of movement. The
	 * passive provider only receives fixes that other requesters cause.
	 */
	private static final long INTENSIVE_UPDATE_INTERVAL = 10*1000;
	private static final int INTENSIVE_UPDATE_RADIUS = 10;

	private Context oContext;							//контекст приложения

	/**
	 * One listener of each kind. The setters replace any previous one.
	 */
	OnUpdateLocationListener onUpdateLocationListener = null;
	OnUpdateStatusListener onUpdateStatusListener = null;


	private LocationListener oLocationListener = new LocationListener()
	{
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			if (onUpdateStatusListener != null)
				onUpdateStatusListener.onUpdateStatus(provider, status, extras);
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			Log.d("provider enabled = " + provider);
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			// A disabled provider is reported as OUT_OF_SERVICE with null extras.
			if (onUpdateStatusListener != null)
				onUpdateStatusListener.onUpdateStatus(provider, LocationProvider.OUT_OF_SERVICE, null);
		}

		@Override
		public void onLocationChanged(Location location)
		{
			Log.d("location: "+location);
			// Drops fixes older than one minute (60,000 ms) relative to Dates.getTimeNow(). Null
			// locations are also ignored.
			if (location != null && location.getTime() > Dates.getTimeNow()-1*60*1000)
			{
				if (onUpdateLocationListener != null)
					onUpdateLocationListener.onUpdateLocation(location);
			}
		}
	};


	/**
	 * Конструктор. необходимо запускать в потоке с Looper
	 * @param oContext контекст приложения
	 */
	public GeoUnit(Context oContext)
	{
		this.oContext = oContext;

		LocationManager oLocationManager = (LocationManager)oContext.getSystemService(Context.LOCATION_SERVICE);
		// Without a Looper argument, updates are delivered on the calling thread's Looper, hence
		// the rule above.
		oLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, INTENSIVE_UPDATE_INTERVAL, INTENSIVE_UPDATE_RADIUS, oLocationListener);
	}

	public void destroy()
	{
		// Failures while unregistering are only printed, so destroy never throws.
		try
		{
			LocationManager oLocationManager = (LocationManager)oContext.getSystemService(Context.LOCATION_SERVICE);
			oLocationManager.removeUpdates(oLocationListener);
		} catch (Exception e) {e.printStackTrace();}
	}

	public void setOnUpdateLocationListener(OnUpdateLocationListener oListener)
	{
		onUpdateLocationListener  = oListener;
	}

	public void setOnUpdateStatusListener(OnUpdateStatusListener oListener)
	{
		onUpdateStatusListener  = oListener;
	}

	public abstract static class OnUpdateLocationListener
	{
		public abstract void onUpdateLocation(Location location);
	}

	public abstract static class OnUpdateStatusListener
	{
		public abstract void onUpdateStatus(String provider, int status, Bundle extras);
	}
}

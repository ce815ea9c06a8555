/*
 * Hosts one child map fragment, Google or Mapsforge, chosen from SettingsWifi.MapMode when the
 * view is created, and feeds it the device location. Each resume builds and connects a
 * GoogleApiClient. onConnected either asks for location permission or starts one-second
 * fused-location updates plus a one-off last-location query. Every fix goes through onGotLocation,
 * which forwards it only to the OSM map. onPause removes the updates and disconnects, so the cycle
 * restarts on the next resume. addMarkerAndMove retries on the main looper until the child map
 * accepts a marker. The IMapHolder callbacks do nothing here.
 */
package com.ixmeno.wifimapandreviews.ui.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.gui.PausableFragment;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.model.Point;
import com.ixmeno.wifimapandreviews.ui.maps.google.MapGoogleFragment;
import com.ixmeno.wifimapandreviews.ui.maps.mapforge.MapForgeFragment;
import com.ixmeno.wifimapandreviews.utils.SettingsWifi;
import com.ixmeno.wifimapandreviews.utils.SettingsWifi.EMapMode;

import java.util.List;

public class SimpleMapHolderFragment extends PausableFragment implements IMapHolder,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Only one of the two map fields is set, depending on the mode read in onViewCreated.
	 */
	private MapGoogleFragment mapGoogleFragment;
    private MapForgeFragment mapOsmFragment;

    private GoogleApiClient mGoogleApiClient;
    /**
     * This one instance is both registered in requestLocation and removed in onPause, so removal
     * matches the registration.
     */
    private LocationCallback oLocCallback = new LocationCallback()
    {
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
        }
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            if(locationResult != null)
            {
                Location oLocCur = locationResult.getLastLocation();
                onGotLocation(oLocCur);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map_simple_holder, container, false);
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Any mode other than M_OSM gets the Google map; replace with tag "map" swaps any earlier
		// child instead of stacking a second one.
		if(SettingsWifi.MapMode != EMapMode.M_OSM)
		{
            mapGoogleFragment = new MapGoogleFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.frame_map_container, mapGoogleFragment, "map")
                    .commit();
		}
		else
		{
            mapOsmFragment = new MapForgeFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.frame_map_container, mapOsmFragment, "map")
                    .commit();
		}
	}

	/**
	 * Checks the current mode as well as the field, so it returns false when the matching fragment
	 * was not created, for example after the mode changed since the view was built.
	 */
	public boolean moveToLocation(double fX, double fY)
	{
		if(mapOsmFragment != null && SettingsWifi.MapMode == EMapMode.M_OSM) {
			return mapOsmFragment.moveToLocation(fX, fY, false);
		}
		else if(mapGoogleFragment != null  && SettingsWifi.MapMode == EMapMode.M_GOOGLE)
		{
			return mapGoogleFragment.moveToLocation(fX, fY);
		}
		return false;
	}

	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(getLifecycleActivity())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	protected void onGotLocation(Location oLoc)
	{
        // Fixes reach only the OSM map; with the Google map they are dropped here.
        if(mapOsmFragment != null) {
            mapOsmFragment.onGotMyLocation(oLoc);
        }
	}

	@Override
	public void onResume() {
        Log.e("resume "+getClass().getName());
		super.onResume();
        // A client that is still connected only re-registers updates; a missing or disconnected
        // one is rebuilt, and onConnected then starts the updates.
        if(mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            buildGoogleApiClient();
            mGoogleApiClient.connect();
        }
        else
        {
            try {
                requestLocation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	@Override
	public void onPause() {
        Log.e("pause "+getClass().getName());
		// Stops the updates before disconnecting, so no fixes arrive while paused.
		if (mGoogleApiClient != null)
		{
			FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getLifecycleActivity());
			mFusedLocationClient.removeLocationUpdates(oLocCallback);
			mGoogleApiClient.disconnect();
		}
		super.onPause();
	}

    @Override
	public void onDestroy() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient = null;
        }
		super.onDestroy();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Connection callbacks can arrive after the fragment has left its activity, and every
		// later step needs that activity.
		if(getLifecycleActivity() == null) return;
		// On API 23 and up, permission is requested only when neither fine nor coarse location is
		// granted; code 1654 is matched in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= 23
				&& ActivityCompat.checkSelfPermission(getLifecycleActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(getLifecycleActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1654);
		}
		else
		{
            requestLocation();

            FusedLocationProviderClient mFusedLocationClient =
                    LocationServices.getFusedLocationProviderClient(getLifecycleActivity());
            Task<Location> oTask = mFusedLocationClient.getLastLocation();
            // Gives an immediate fix from the cached location while the periodic updates start.
            oTask.addOnSuccessListener(this::onGotLocation);
        }
	}

	private void requestLocation()
    {
        // Asks for a fix every 1000 ms at balanced power accuracy.
        LocationRequest oLRequest = new LocationRequest();
        oLRequest.setInterval(1000);
        oLRequest.setFastestInterval(1000);
        oLRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (getLifecycleActivity() != null)
        {
            // The main looper makes the callback run on the UI thread, where the map fragments are
            // used.
            LocationServices.getFusedLocationProviderClient(getLifecycleActivity()).requestLocationUpdates(oLRequest, oLocCallback, Looper.getMainLooper());
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only the first result is checked; if it is denied, no updates start until the next
		// connection.
		if (requestCode == 1654 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	public void addMarkerAndMove(final Point oCurrentPoint, final int nZoom)
    {
        // A fragment no longer added (detached or removed) also ends the retry chain below.
        if(!isAdded()) return;

	    // The mode is read again on every retry, so a mode change switches the branch or ends the
	    // retries.
	    if(SettingsWifi.MapMode == EMapMode.M_GOOGLE)
        {
            if(mapGoogleFragment != null && mapGoogleFragment.addMarker(oCurrentPoint))
            {
                // Latitude-like fY goes first and fX second, the reverse of the field order.
                mapGoogleFragment.moveToLocation(oCurrentPoint.fY, oCurrentPoint.fX, nZoom);
            }
            else
            {
                // Retries every 2000 ms while the map is missing or refuses the marker. It stops
                // once detached or removed or the mode leaves M_GOOGLE.
                new Handler(Looper.getMainLooper()).postDelayed(() -> addMarkerAndMove(oCurrentPoint, nZoom), 2000);
            }
        }
        else if(SettingsWifi.MapMode == EMapMode.M_OSM)
        {
            if(mapOsmFragment != null && mapOsmFragment.addMarker(oCurrentPoint))
            {
                // The zoom is cast to byte, so values above 127 wrap, for example 200 becomes -56.
                mapOsmFragment.moveToLocation(oCurrentPoint.fY, oCurrentPoint.fX, (byte)nZoom, false);
            }
            else
            {
                // Same 2000 ms retry as the Google branch; it ends once the mode leaves M_OSM.
                new Handler(Looper.getMainLooper()).postDelayed(() -> addMarkerAndMove(oCurrentPoint, nZoom), 2000);
            }
        }
    }

    @Override
    public void openPointInfo(Point oPoint, int nPosition) {
		//не используется
        return;
	}

    /**
     * Returns null, so callers that call this on this holder must handle null.
     */
    @Override
    public List<Point> getPointFromPosition(LatLng oPoint) {
		//не используется
        return null;
	}

    @Override
    public Point getPointFromMap(String sLocationId) {
		//не используется
        return null;
	}

    @Override
	public void onMapReady() {
        //не используется
	}

    @Override
    public void onMapViewChanged() {
		//не используется
	}


}

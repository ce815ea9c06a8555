/*
 * Hosts either a Mapsforge (OSM) or a Google map child fragment, picked by SettingsWifi.MapMode,
 * and keeps wifi point markers on it in step with the visible area. Each view change restarts a
 * WaiterRunnable that reads bounds and zoom from the active map on the main looper, then hands
 * them through UICommander to processNewPosition and checkOfflineMapping. processNewPosition keeps
 * square keys in shared sets (visible, waiting, asked, shown) and fills the waiting ones from
 * offline data, then the local cache, then the server. Locations come from a GoogleApiClient plus
 * fused location updates and go to the parent NetworksListFragment and the active map. Local
 * broadcasts switch the map mode or move the map to an offline region.
 */
package com.ixmeno.wifimapandreviews.ui.maps;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.UICommander;
import com.ixmeno.lib.exchange.gui.PausableFragment;
import com.ixmeno.lib.exchange.map.Buratino;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.WifiApplication;
import com.ixmeno.wifimapandreviews.bubbles.ActionsBubbleListView;
import com.ixmeno.wifimapandreviews.db.DbRegions;
import com.ixmeno.wifimapandreviews.manage.GeoManager;
import com.ixmeno.wifimapandreviews.manage.GeoManager.EPointShowModes;
import com.ixmeno.wifimapandreviews.model.Point;
import com.ixmeno.wifimapandreviews.model.Point.NetID;
import com.ixmeno.wifimapandreviews.model.Region;
import com.ixmeno.wifimapandreviews.model.Square;
import com.ixmeno.wifimapandreviews.ui.NetworksListFragment;
import com.ixmeno.wifimapandreviews.ui.maps.google.MapGoogleFragment;
import com.ixmeno.wifimapandreviews.ui.maps.mapforge.MapForgeFragment;
import com.ixmeno.wifimapandreviews.utils.SettingsWifi;
import com.ixmeno.wifimapandreviews.utils.SettingsWifi.EMapMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mapsforge.core.model.BoundingBox;

/**
 * Acts as IMapHolder, bubble click listener and GoogleApiClient callback target; the overrides
 * below are those entry points.
 */
public class BigMapHolderFragment extends PausableFragment implements IMapHolder, ActionsBubbleListView.OnItemClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
	
	/**
	 * Set by applyMapFragment for the active mode; a mode switch does not clear the other field,
	 * so most calls below also check SettingsWifi.MapMode.
	 */
	private volatile MapGoogleFragment mapGoogleFragment;
	private volatile MapForgeFragment mapOsmFragment; 
	private ActionsBubbleListView frameBubbles;
	private TextView tvZoom;
	private WaiterRunnable oWaiterRunnable;
	private BroadcastReceiver receiverAll;
	/**
	 * Keys that are visible but not yet loaded, or loaded with an expired timestamp;
	 * addSquaresToMap removes a key only for a fresh square.
	 */
	private volatile Set<String> aWaitingSquares = new ConcurrentSkipListSet<String>();
	/**
	 * Keys with a server request in progress, so an overlapping pass does not ask for them again.
	 */
	private volatile Set<String> aAskedSquares = new ConcurrentSkipListSet<String>();
	/**
	 * Keys fitting the current view, replaced on each pass; addSquaresToMap draws only squares
	 * still listed here.
	 */
	private volatile Set<String> aVisibleSquares = new ConcurrentSkipListSet<String>();
	/**
	 * Squares whose markers are on the map, keyed by sId; the point lookups scan this map.
	 */
	private volatile Map<String, Square> aShownSquares = new ConcurrentHashMap<String, Square>();
	/**
	 * Region ids that got a show_offer or show_expired broadcast in the last offline check, so the
	 * next check can hide the ones it does not repeat.
	 */
	private ArrayList<String> offlineOfferListIds = new ArrayList<>();
	
	private EPointShowModes eMode; 
	/**
	 * Only assigned by initGeoMan; the square loading below goes through oGeoManager, set in the
	 * constructor.
	 */
	private GeoManager oGeoMan;
	private GeoManager oGeoManager;
	/**
	 * Latest fix, replayed by onMapReady so a map that becomes ready after the fix still gets it.
	 */
	private Location lastLoc;

	private GoogleApiClient mGoogleApiClient;
	/**
	 * Each result's last location goes to onGotLocation; a null result is ignored.
	 */
	private LocationCallback oLocCallback = new LocationCallback(){
		@Override
		public void onLocationAvailability(LocationAvailability locationAvailability) {
			super.onLocationAvailability(locationAvailability);
		}

		@Override
		public void onLocationResult(LocationResult locationResult) {
			super.onLocationResult(locationResult);
			if (locationResult != null) {
				Location oLocation = locationResult.getLastLocation();
				onGotLocation(oLocation);
			}
		}
	};

	/**
	 * Uses the application context because the fragment has no context of its own yet. The mode
	 * preference is stored as a string (default "2") and used as an ordinal, so "2" selects
	 * EPointShowModes.values()[2]; the stored value must be a valid index.
	 */
	public BigMapHolderFragment(){
		Context oContext = ProtoBaseApplication.getContext(); 
		 int nMode = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(oContext).getString("com.ixmeno.wifi.preference.point_show_mode","2"));
		 eMode = GeoManager.EPointShowModes.values()[nMode];
		 oGeoManager = GeoManager.getInstance( oContext );
	}
	

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_map_holder, container, false);
	}


	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The map child is added before the receivers exist, so a map_change broadcast always
		// finds a container to replace into.
		applyMapFragment(0);

		frameBubbles = (ActionsBubbleListView)view.findViewById(R.id.frame_bubbles);
		frameBubbles.setOnItemClickListener(this);

		tvZoom = (TextView)view.findViewById(R.id.tv_zoom);
		tvZoom.setVisibility(View.GONE);
	
		// Paired with unregisterReceivers in onDestroyView, so the receiver lives only as long as
		// the view.
		registerReceivers();
	}

	@Override
	public void onDestroyView() {
		unregisterReceivers();
		super.onDestroyView();
	}

     private void registerReceivers() {
 		// Created once and reused when the view is recreated.
 		if(receiverAll==null)
 			receiverAll = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if(TextUtils.equals(intent.getAction(), "com.ixmeno.intents.map_change")) {
						// A missing mode_osm extra defaults to true, i.e. OSM.
						EMapMode nMode = intent.getBooleanExtra("mode_osm", true)?EMapMode.M_OSM: EMapMode.M_GOOGLE;
						// Acts only on a real change: the new map fragment starts without markers,
						// so all four square sets are emptied and onMapViewChanged schedules a
						// full reload.
						if(nMode != SettingsWifi.MapMode) {
							SettingsWifi.setMapMode(nMode);
							applyMapFragment(0);
							aShownSquares.clear(); 
							aWaitingSquares.clear(); 
							aAskedSquares.clear(); 
							aVisibleSquares.clear();
							onMapViewChanged();
						}
					} else if(TextUtils.equals(intent.getAction(), "com.ixmeno.offline.goto_map_region")) {
						if(SettingsWifi.MapMode != SettingsWifi.EMapMode.M_OSM) {
							SettingsWifi.setMapMode(SettingsWifi.EMapMode.M_OSM);
							applyMapFragment(0);
							aShownSquares.clear();
							aWaitingSquares.clear();
							aAskedSquares.clear();
							aVisibleSquares.clear();
							onMapViewChanged();
							//move to the region once the new map fragment is set up
							Handler h = new Handler();
							// The lambda reads the bbox extra only when it runs;
							// moveToLocation(BoundingBox) does nothing unless the OSM fragment is
							// set and OSM mode is active.
							h.postDelayed(() -> moveToLocation((BoundingBox) intent.getSerializableExtra("bbox")) ,3000);
						} else {
							moveToLocation((BoundingBox) intent.getSerializableExtra("bbox"));
						}
					}
				}
         	};
 		
		// Registered through LocalBroadcastManager, so only broadcasts sent inside the app reach
		// this receiver.
		IntentFilter oFilterAll = new IntentFilter();
		oFilterAll.addAction("com.ixmeno.intents.map_change");
		oFilterAll.addAction("com.ixmeno.offline.goto_map_region");
		LocalBroadcastManager.getInstance( ProtoBaseApplication.getContext() ).registerReceiver(receiverAll, oFilterAll);
     }
     
     
     private void unregisterReceivers() {
  		// The receiver object is kept, so a later registerReceivers registers the same instance
  		// again.
  		if(receiverAll!=null)
  			LocalBroadcastManager.getInstance( ProtoBaseApplication.getContext() ).unregisterReceiver(receiverAll);
     }

	/**
	 *  set google or open street map fragment; retried up to 5 times if the transaction fails
	 * @param cnt
	 */
    private void applyMapFragment(int cnt) {		
		boolean bSuccess = true;

		// The mode is read once, so a whole attempt uses a single fragment type.
		EMapMode mapMode = SettingsWifi.MapMode;

    	if(mapMode == EMapMode.M_OSM) {
    		try {
	    		mapOsmFragment = new MapForgeFragment();
	        	// The tag "map" and replace() swap out whatever map child the container held
	        	// before.
	        	getChildFragmentManager().beginTransaction().replace(R.id.frame_map_container, mapOsmFragment, "map").commit();
    		} catch(Exception e) {
    			bSuccess = false;
    		}
    	} else {
    		mapGoogleFragment = new MapGoogleFragment();
    		try {
	    		getChildFragmentManager().beginTransaction().replace(R.id.frame_map_container, mapGoogleFragment, "map").commit();
    		} catch(Exception e) {
    			bSuccess = false;
    		}
    	}
		// A failed commit is retried 1000 ms later through runOnUiThread with cnt+1; starting from
		// 0 that is at most 5 retries, 6 attempts in total.
		if(!bSuccess && cnt<5) {
			UICommander.execute(() -> runOnUiThread(() -> applyMapFragment(cnt+1)), 1000);
		}
	}

	
	/**
	 * Forwarded to each map fragment that is non-null, whatever the current mode.
	 */
	public void scaleMapPlus() {
		if(mapOsmFragment!=null)
			mapOsmFragment.scaleMapPlus();
		if(mapGoogleFragment!=null)
			mapGoogleFragment.scaleMapPlus(); 
	}
	

	public void scaleMapMinus() {
		if(mapOsmFragment!=null)
			mapOsmFragment.scaleMapMinus();
		if(mapGoogleFragment!=null)
			mapGoogleFragment.scaleMapMinus(); 
	}
	
	
	public void addSearchMarker(final double dLat, final double dLon) {
		if(mapOsmFragment!=null && SettingsWifi.MapMode == EMapMode.M_OSM )
			mapOsmFragment.addSearchMarker(dLat, dLon);
		if(mapGoogleFragment!=null && SettingsWifi.MapMode == EMapMode.M_GOOGLE)
			mapGoogleFragment.addSearchMarker(dLat, dLon); 
	}
	
	
	/**
	 * Returns the active map's result, or false when no fragment exists for the current mode.
	 */
	public boolean moveToLocation(final double dLat, final double dLon) {
		if(mapOsmFragment!=null && SettingsWifi.MapMode == EMapMode.M_OSM )
			return mapOsmFragment.moveToLocation(dLat, dLon, true);
		if(mapGoogleFragment!=null && SettingsWifi.MapMode == EMapMode.M_GOOGLE)
			return mapGoogleFragment.moveToLocation(dLat, dLon); 
		return false;
	}
	
	private void moveToLocation(final BoundingBox oBbox) {
		if(mapOsmFragment!=null && SettingsWifi.MapMode == EMapMode.M_OSM )
			mapOsmFragment.moveToBoundingBox(oBbox);
	}
	
	
	public void removeSearchMarker() {
		if(mapOsmFragment!=null)
			mapOsmFragment.removeSearchMarker();
		if(mapGoogleFragment!=null)
			mapGoogleFragment.removeSearchMarker(); 
	}
	
	
	@Override
	public void onMapReady() {
		// oGeoMan is created lazily on the first ready map.
		if(oGeoMan==null){
			initGeoMan(true);
		}

		// The parent is cast to NetworksListFragment, so this fragment must be nested in one.
		if(getParentFragment()!=null) {
			((NetworksListFragment) getParentFragment()).showZoomControls();
		}
		if(lastLoc != null){
		    onGotLocation(lastLoc);
		}
	}


	@Override
	public List<Point> getPointFromPosition(LatLng oLatLng) {
		// Linear scan over every shown square and its oPointsList keys, collecting points whose
		// isInPosition matches; on an exception the points found so far are returned.
		List<Point> aPoints = new ArrayList<Point>();
		try { 
			for(String sKey: aShownSquares.keySet()) {
				Square oSquare = aShownSquares.get(sKey);
				// The null check covers a square removed between reading keySet and get.
				if(oSquare!=null)
				for(String sSubKey: oSquare.oPointsList) {
					Point oPoint = oSquare.oPoints.get(sSubKey);
					if(oPoint!=null && oPoint.isInPosition(oLatLng))
						aPoints.add(oPoint);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return aPoints;
	}
	
	
	/**
	 * init geoman
	 */
	private void initGeoMan(boolean bStartAtInit) {
		// bStartAtInit has no effect on this call.
		oGeoMan = GeoManager.getInstance(getContext());
	} 

	 
	/**
	 * bubble click - move map to bubble point
	 */
	@Override
	public void onBubbleClick(double dLat, double dLon, NetID oNet) {
		moveToLocation(dLat, dLon);
	}


	/**
	 * frameBubbles must already exist, so this needs onViewCreated to have run. Any pending waiter
	 * is cancelled and a new one starts 2000 ms later.
	 */
	public void resume() {
		frameBubbles.resume();
		
		if(oWaiterRunnable!=null)
			oWaiterRunnable.setCancelled();
		UICommander.execute(oWaiterRunnable = new WaiterRunnable(), 2000);
	}


	/**
	 * Cancelling only stops a waiter whose run has not started; one already posted to the main
	 * looper still completes.
	 */
	public void pause() {
		frameBubbles.pause();
		if(oWaiterRunnable!=null) {
			oWaiterRunnable.setCancelled();
			oWaiterRunnable = null;
		}
}
	
	
	/**
	 * Stored as a string so the constructor's parse reads it back; nFilterVal must be a valid
	 * EPointShowModes ordinal. Setting the same mode again only writes the preference.
	 */
	public void setFilterMode(int nFilterVal) {
		PreferenceManager.getDefaultSharedPreferences(ProtoBaseApplication.getContext())
			.edit().putString("com.ixmeno.wifi.preference.point_show_mode", String.valueOf(nFilterVal))
			.apply();
		
		EPointShowModes eModeNew = GeoManager.EPointShowModes.values()[nFilterVal];
		if(eModeNew!=eMode) {
			eMode = eModeNew; 
			clearMapMarkers();
			onMapViewChanged();
		}
	}
	
	
	private void clearMapMarkers() {
		// The keys are copied because removeFromMap deletes from aShownSquares while the set is
		// walked.
		HashSet<String> aSet = new HashSet<String>(aShownSquares.keySet());
		if(aSet.size()>0) 
			removeSquaresFromMap(aSet);	//remove all shown markers
	}
	

	/**
	 * A new client is built each time onResume finds none connected; this fragment receives its
	 * connection callbacks.
	 */
	private synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(getLifecycleActivity())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	
	/**
	 * if location found - call to needed classes
	 * @param oLoc
	 */
	private void onGotLocation(Location oLoc){
		// The parent is told first, then the map for the active mode; lastLoc is set last. A null
		// location from getLastLocation is passed on unchanged.
		if(getParentFragment()!=null) {
			((NetworksListFragment) getParentFragment()).showMyLocationControl();
			((NetworksListFragment) getParentFragment()).onGotLocation(oLoc);
		}
		if(SettingsWifi.MapMode == EMapMode.M_OSM && mapOsmFragment != null){
			mapOsmFragment.onGotMyLocation(oLoc);
		}else if(SettingsWifi.MapMode == EMapMode.M_GOOGLE && mapGoogleFragment != null){
			mapGoogleFragment.onGotMyLocation(oLoc);
		}
		lastLoc = oLoc;
	}
	

	@Override
    public void onResume()
    {
        super.onResume();
        // Without a connected client, location work waits for onConnected; otherwise, with either
        // location permission granted, updates removed by onPause are requested again.
        if(mGoogleApiClient==null || !mGoogleApiClient.isConnected()){
            buildGoogleApiClient();
            mGoogleApiClient.connect();
        } else if(ActivityCompat.checkSelfPermission(getLifecycleActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getLifecycleActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
        }
    }
	
	
	@Override
	public void onPause() {
        if (mGoogleApiClient != null) {
            // Only the update stream is stopped here; the client stays connected until onDestroy.
            LocationServices.getFusedLocationProviderClient(getLifecycleActivity()).removeLocationUpdates(oLocCallback);
        }
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		if(mGoogleApiClient!=null)
			mGoogleApiClient.disconnect();
		mGoogleApiClient = null;

		super.onDestroy();
	}
	 
	 
	@Override
	public void onConnected(Bundle arg0) {
	   	 // The connection can complete after the fragment has left its activity.
	   	 if(getLifecycleActivity() == null){
	   		return;
		}
	    // On API 23+ the request is made when both location permissions are missing or storage
	    // write is missing; updates then start from onRequestPermissionsResult instead.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (ActivityCompat.checkSelfPermission(getLifecycleActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && 
                 ActivityCompat.checkSelfPermission(getLifecycleActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                 ActivityCompat.checkSelfPermission(getLifecycleActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
				
	    	 requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1654);
	    	 return;
	    }
		requestLocation();
		// The one-off last known location gives an early fix before the first periodic update.
		LocationServices.getFusedLocationProviderClient(getLifecycleActivity())
				.getLastLocation()
				.addOnSuccessListener(location -> onGotLocation(location));
	}
	
	@Override
	public void onConnectionSuspended(int arg0) {
	}
	 

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}
	 
	private void requestLocation(){
    	// Updates every second at balanced power, delivered on the main looper so onGotLocation
    	// runs on the UI thread; skipped when detached.
    	LocationRequest oLocationRequest = new LocationRequest();
		oLocationRequest.setInterval(1000);
		oLocationRequest.setFastestInterval(1000);
		oLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		if(getLifecycleActivity() != null) {
			LocationServices.getFusedLocationProviderClient(getLifecycleActivity())
					.requestLocationUpdates(oLocationRequest, oLocCallback, Looper.getMainLooper());
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == 1654){
    		// Only the first result is checked, which is fine location given the request order in
    		// onConnected.
    		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
        		requestLocation();
        	}
        }
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
	
	
	/**
	 * Debounce step: a new instance replaces the old one on each view change, and polling repeats
	 * until the map reports bounds and zoom.
	 */
	public class WaiterRunnable implements Runnable {
		/**
		 * Checked only at the start of run.
		 */
		private boolean isCancelled = false;
		
		public WaiterRunnable() {
			
		}
		
		public void setCancelled() {
			isCancelled = true;
		}
	
		@Override
		public void run() {
			if(isCancelled) return;
			
        	new Handler(Looper.getMainLooper()).post(() -> {
        		double[] aBounds = null;
        		final int nMapZoom;
				// The zoom label text is only set in OSM mode.
				if(SettingsWifi.MapMode == EMapMode.M_OSM && mapOsmFragment!=null) {
					aBounds = mapOsmFragment.getBounds();
					nMapZoom = mapOsmFragment.getMapZoom();
					tvZoom.setText("zoom: "+nMapZoom);
				} else if(SettingsWifi.MapMode == EMapMode.M_GOOGLE && mapGoogleFragment!=null) {
					aBounds = mapGoogleFragment.getBounds();
					nMapZoom = mapGoogleFragment.getMapZoom();
				} else
					nMapZoom = 0; 
				// Both bounds and a positive zoom are needed; otherwise the same instance is
				// re-queued after 1000 ms, so polling continues until the map is ready.
				if(aBounds!=null && nMapZoom>0) {
					oWaiterRunnable = null;
					double[] aRect = aBounds;
					final int nZoom = nMapZoom;
					// True when the zoom differs from the last processed one, e.g. processed 14,
					// now 15, so processNewPosition drops markers of other zoom levels.
					final boolean bNextZoom = processedZoom!=nZoom;
					// Both tasks receive the same bounds array, laid out as lonLeft, latBottom,
					// lonRight, latTop.
					UICommander.execute( () -> processNewPosition(aRect, nZoom, bNextZoom));
					UICommander.execute( () -> checkOfflineMapping(aRect, nZoom));
					processedZoom = nMapZoom;
				} else {
					//map not ready yet - try again later
					UICommander.execute(WaiterRunnable.this, 1000);
				}
				
        	});
		}
	}

	/**
	 * Starts at 0, so the first pass counts as a zoom change.
	 */
	private int processedZoom = 0;	//latest processed map zoom level


	@Override
	public void onMapViewChanged() {
		// Each change cancels the pending pass and restarts the 1000 ms wait, so a burst of pans
		// yields one pass after the last one.
		if(oWaiterRunnable!=null)
			oWaiterRunnable.setCancelled();
		UICommander.execute(oWaiterRunnable = new WaiterRunnable(), 1000);
	}
	
	 
	/**
	 * open point info
	 */
	@Override
	public void openPointInfo(Point oPoint, int nCode) {
		if(getParentFragment()!=null) {
			((NetworksListFragment)getParentFragment()).openPointInfo(oPoint, nCode);
		}
	}

	
	@Override
	public Point getPointFromMap(String sPointKey) {
		try {
			for(String sKey: aShownSquares.keySet()) {
				Square oSquare = aShownSquares.get(sKey);
				if(oSquare!=null && oSquare.oPointsList.contains(sPointKey))
					return oSquare.oPoints.get(sPointKey);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * offer loading of offline regions in view or show that loaded ones are expired
	 * @param aRect
	 * @param nMapZoom
	 */
	private void checkOfflineMapping(final double[] aRect, final int nMapZoom) {
		if(aRect==null)
			return;
		try {
			double lonLeft = aRect[0], latBottom = aRect[1], lonRight = aRect[2], latTop = aRect[3];
			DbRegions dbRegions = DbRegions.getInstance(WifiApplication.getContext());
			// Regions near the bottom-left and top-right corners are looked up separately; the
			// intersection keeps those found for both corners.
			List<Region> aTemp0 = dbRegions.getReadNearest(latBottom, lonLeft);
			List<Region> aTemp1 = dbRegions.getReadNearest(latTop, lonRight);
			List<Region> aRegions = intersection(aTemp0, aTemp1);
			
			//sort by area, smallest first
			Collections.sort(aRegions, (lhs, rhs) -> {
				if(lhs != null && lhs.equals(rhs))
					return 0;

				// Area in square degrees, with a null region counted as 0. The difference is
				// scaled by 1000 and truncated, so areas 2.0 and 1.5 give 500 and the smaller
				// sorts first, while gaps under 0.001 compare equal.
				double dAreaL = 0;
				double dAreaR = 0;
				try { 
					if(lhs != null)
						dAreaL = (lhs.getLatTo()-lhs.getLatFr()) * (lhs.getLonTo()-lhs.getLonFr());
					if(rhs != null)
						dAreaR = (rhs.getLatTo()-rhs.getLatFr()) * (rhs.getLonTo()-rhs.getLonFr());
				} catch(Exception e) {e.printStackTrace();
					return 0;
				}
				return (int)((dAreaL - dAreaR)*1000);
			}
			);

			// Starts as last pass's ids; each id repeated this pass is taken out, and the rest get
			// hide_offer below. E.g. last [A, B], this pass offers B, so A is hidden.
			ArrayList<String> offerIdsToRemove = new ArrayList<>(offlineOfferListIds);
			offlineOfferListIds.clear();

			for(Region oRegion: aRegions) {
				String sUrl = oRegion.getUrlMap();
				// Regions with no map URL, or already loading or queued, get no broadcast and so
				// can end up hidden.
				if(TextUtils.isEmpty(sUrl) || oRegion.isLoading() || oRegion.isScheduledToLoad())
					continue;
				
				String sID = oRegion.getId();
				if(!oRegion.isLoaded()) { 
					// A region still inside the day window is not re-added, so if it was listed
					// last pass it falls into offerIdsToRemove and is hidden.
					if(oRegion.getOfflineOfferedTS() < Dates.getTimeNow() - 1000*60*60*24*1)	{ //если с предыдущего показа прошло более суток
						Intent oIntent = new Intent(); 
						oIntent.setAction("com.ixmeno.cards.offline.show_offer");
						oIntent.putExtra("region_id", sID);
						oIntent.putExtra("region", oRegion.getJson().toString());
						WifiApplication.sendLocalBroadcast(oIntent);
						offlineOfferListIds.add(sID);
						offerIdsToRemove.remove(sID);
					}
				} else {
					//check if region update is due
					if(oRegion.getUpdateNextTS() < Dates.getTimeNow()) {
						Intent oIntent = new Intent(); 
						oIntent.setAction("com.ixmeno.cards.offline.show_expired");	
						oIntent.putExtra("region_id", sID);
						oIntent.putExtra("region", oRegion.getJson().toString());
						WifiApplication.sendLocalBroadcast(oIntent);
						offlineOfferListIds.add(sID);
						offerIdsToRemove.remove(sID);
					}
				}
			}
			
			for(String sID: offerIdsToRemove) {
				Intent oIntent = new Intent(); 
				oIntent.setAction("com.ixmeno.cards.offline.hide_offer");
				oIntent.putExtra("region_id", sID);
				WifiApplication.sendLocalBroadcast(oIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Keeps oList1's order, matching ids against a list of oList2's ids; duplicates in oList1 are
	 * all kept.
	 */
	private List<Region> intersection(List<Region> oList1, List<Region> oList2) {
		List<Region>  oRes = new ArrayList<Region>();
		List<String> oTempIds = new ArrayList<String>(oList2.size());
		for(Region oRegion2: oList2) 
			oTempIds.add(oRegion2.getId());
		for(Region oRegion1: oList1)
			if(oTempIds.contains(oRegion1.getId()))
				oRes.add(oRegion1);
		return oRes;
	}


	/**
	 * Treats every pair of regions as equal.
	 */
	private class RegionSizeComparator implements Comparator<Region> {
		@Override
		public int compare(Region a, Region b) {
			return 0;
		}
	}

	
	
	/**
	 * update shown squares for the new map view: offline, cached, then from server
	 * @param aRect
	 * @param nMapZoom
	 */
	private synchronized void processNewPosition(double[] aRect, int  nMapZoom, boolean bJustNextZoom) {
		HashSet<String> aSetForRemove;
		HashSet<String> aSetForAsk;
		
		if(aRect==null)
			return;
		try {
			// The keys returned by Buratino.getFitSquares for the bounds and zoom become the new
			// visible set.
			aVisibleSquares = new ConcurrentSkipListSet<String>(Buratino.getFitSquares(aRect[0], aRect[1], aRect[2], aRect[3], nMapZoom));
			// Shown keys that are no longer visible are marked for removal; visible keys not yet
			// shown join aWaitingSquares.
			aSetForRemove = new HashSet<String>(aShownSquares.keySet());
			for(String sKey: aVisibleSquares)
				if(aShownSquares.containsKey(sKey))
					aSetForRemove.remove(sKey);
				else 
					aWaitingSquares.add(sKey);
			
			// On a zoom change, off-screen squares of the same zoom stay; instead everything not
			// prefixed with the new zoom is dropped.
			if(bJustNextZoom) 
				removeAllMarkersNonCurrentLayer(nMapZoom);
			else 
				if(aSetForRemove.size()>0) 
					removeSquaresFromMap(aSetForRemove);
			
			
			//get/install needed offlined squares
			aSetForAsk = new HashSet<String>(aWaitingSquares);
			if(aSetForAsk.size()>0) {
				// The last argument is whether the zoom equals 18.
				addSquaresToMap( oGeoManager.getOfflinedSquares(
						aSetForAsk, eMode.toFilterVal(), nMapZoom==18)
					, "FROM OFFLINE");
			}
			
			//get cached squares from local db
			if(aSetForAsk.size()>0) {
				// The cache is queried with eMode.ordinal(), while the offline and server queries
				// use eMode.toFilterVal().
				addSquaresToMap(oGeoManager.getCachedSquares(aSetForAsk, eMode.ordinal())
					,"FROM DATABASE");
			}
	
			// get points from server
			aSetForAsk.removeAll(aAskedSquares);
			if(aSetForAsk.size()>0) {
				aAskedSquares.addAll(aSetForAsk);
				AtomicBoolean bGotAll = new AtomicBoolean();
				Square[] aSquares = oGeoManager.askSquares(aSetForAsk, eMode.toFilterVal(), bGotAll); 
				aAskedSquares.removeAll(aSetForAsk);
				addSquaresToMap(aSquares,"FROM SERVER"); 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The map fragment clears its own markers first; then shown entries whose id lacks the "zoom:"
	 * prefix are dropped, e.g. zoom 15 keeps "15:…" and drops "14:…".
	 */
	private void removeAllMarkersNonCurrentLayer(int nMapZoom) {
		if(mapOsmFragment!=null && SettingsWifi.MapMode == EMapMode.M_OSM )
			mapOsmFragment.removeAllMarkersNonCurrentLayer(nMapZoom);
		else if(mapGoogleFragment!=null && SettingsWifi.MapMode == EMapMode.M_GOOGLE)
			mapGoogleFragment.removeAllMarkersNonCurrentLayer(nMapZoom); 

		String sZoomPrefix = nMapZoom+":";
		
		HashSet<String> aSet = new HashSet<String>(aShownSquares.keySet());
		for(String sId: aSet) 
			if(!sId.startsWith(sZoomPrefix))
				aShownSquares.remove(sId);
	}
	
	
	private void addSquaresToMap(Square[] aSquares, String sComment) {
		if(aSquares==null)
			return;
		for(Square oSquare: aSquares) { 
			if(oSquare!=null) {
				//expired squares stay waiting to be reloaded
				if(oSquare.nTimestamp >= Dates.getTimeNow() - SettingsWifi.SQUARE_TTL) {
					aWaitingSquares.remove(oSquare.sId);
				}
				
				// An already shown square is removed first, so its markers are not drawn twice.
				if(aShownSquares.containsKey(oSquare.sId)) {
					HashSet<String> aSet = new HashSet<String>(1);
					aSet.add(oSquare.sId);
					removeSquaresFromMap(aSet); 					
				}
				
				// Results for squares that left the view while loading are not drawn.
				if(aVisibleSquares.contains(oSquare.sId))
					addPointsToMap(oSquare);
			}
		}
	}
	
	
	
	private void addPointsToMap(Square oSquare) {
		if(mapOsmFragment!=null && SettingsWifi.MapMode == EMapMode.M_OSM )
			mapOsmFragment.addPointsToMap(oSquare);
		else if(mapGoogleFragment!=null && SettingsWifi.MapMode == EMapMode.M_GOOGLE)
			mapGoogleFragment.addPointsToMap(oSquare);
		
		// Recorded as shown even when no fragment exists for the current mode.
		aShownSquares.put(oSquare.sId, oSquare);
	}
	
	
	private void removeSquaresFromMap(final HashSet<String> aSetForRemove) {
		// Ids not in aShownSquares yield null from get, which removeFromMap passes to the map
		// fragment.
		for(String sId: aSetForRemove) 
			removeFromMap( aShownSquares.get(sId));
	}
	
	
	private void removeFromMap(Square oSquare) {
		if(mapOsmFragment!=null && SettingsWifi.MapMode == EMapMode.M_OSM )
			mapOsmFragment.removeFromMap(oSquare);
		else if(mapGoogleFragment!=null && SettingsWifi.MapMode == EMapMode.M_GOOGLE)
			mapGoogleFragment.removeFromMap(oSquare);
		
		// The square is taken out of aShownSquares only after the map fragment has removed its
		// markers.
		if(oSquare!=null)
			aShownSquares.remove(oSquare.sId);
	}
}

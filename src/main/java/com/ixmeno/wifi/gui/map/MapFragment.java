/*
 * Hosts a Google map inside a retained fragment and adds three features on top of it: geocoder
 * place search, marker clicks that select a point, and car and walking routes from the user's
 * position to the selected point. onViewCreated builds the map options from saved state or the
 * last known location, adds a SupportMapFragment and asks for the map, which arrives in onMapReady
 * and is wired up by initMap, including the GoogleMapGeoManager that draws the points. A
 * SearchTask feeds results to gotoPlacement. RouteManager callbacks fill polyline options that
 * showRoutes draws. The host activity is cast to MainMapActivity, and location features ask
 * PermissionHelper first, then resume through onActivityResult once permission is granted.
 */
package com.ixmeno.wifi.gui.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixmeno.lib.exchange.ProtoApplication;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.lib.gui.MenuPopupWindow;
import com.ixmeno.lib.gui.common.GrandGoogleAnalyticsFragment;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.permissions.CommonData;
import com.ixmeno.lib.wifi.permissions.PermissionHelper;
import com.ixmeno.lib.wifi.utils.map.route.Route;
import com.ixmeno.lib.wifi.utils.map.route.RouteManager;
import com.ixmeno.wifi.gui.map.utils.GoogleMapGeoManager;
import com.ixmeno.wifi_new.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Also receives the Play services connection callbacks and the async map. Most map operations
 * assume oMap is set, which happens only after onMapReady.
 */
public class MapFragment extends GrandGoogleAnalyticsFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback
{
	/**
	 * Child map fragment created in onViewCreated. The zoom buttons and gotoMyPlacement read the
	 * map through it.
	 */
	private SupportMapFragment fragment;
	/**
	 * Null until onMapReady fires. performSearch and openRoutes return early while it is null.
	 */
	private GoogleMap oMap;
	private View oMapFragment;
	/**
	 * Kept so the search pin can be redrawn by showSearchMarker after it is built in
	 * gotoPlacement.
	 */
	private MarkerOptions oSearchMarkerOptions;
	/**
	 * Set by onResume when it runs before the map is ready. It is passed to the geo manager
	 * constructor so the manager can start in the resumed state.
	 */
	private boolean bResumeGeoManAtInit = false;
	private GoogleMapGeoManager oGeoMan;
	/**
	 * Geo manager state restored from the saved bundle in onViewCreated and handed to the manager
	 * when initMap creates it.
	 */
	private Bundle oGeoManagerState;
	/**
	 * Lets only the first location fix move the camera; later fixes leave the user's panning
	 * alone.
	 */
	private boolean bFirstRefresh = true;
	
	/**
	 * Polylines currently on the map for the car route (1) and the walking route (2). They are
	 * removed before redrawing so old routes do not pile up.
	 */
	private Polyline oLine1 = null;
	private Polyline oLine2 = null;
	/**
	 * Options built by the route callback. hideRoutes nulls them so a later showRoutes draws
	 * nothing stale.
	 */
	private PolylineOptions oLineOp1 = null;
	private PolylineOptions oLineOp2 = null;
	
	private View oRouteFrame; // рамка данных
	private View oRouteWait; // надпись запроса
	private View oRouteNo; // надпись нет маршрутов
	private View oRouteCarFrame; // данные маршрута авто
	private View oRouteWalkFrame; // данные маршрута пешком
	private TextView oTvRouteCar;
	private TextView oTvRouteName; // название точки
	private TextView oTvRouteWalk;
	private PermissionHelper pHelper;
	/**
	 * Tags sent with a permission request and echoed back in onActivityResult, so the fragment
	 * knows whether to resume centring on the user or route building.
	 */
	public static final String PERMISSIONS_LOCATION_TAG = "map_fragment_myplacement";
	public static final String PERMISSIONS_ROUTE_TAG = "map_fragment_route";
	/**
	 * Distance and duration text for each route mode, filled in the route callback before
	 * showRoutes puts it into the text views.
	 */
	private String sRouteCarText = "";
	private String sRouteWalkText = "";
	
	private GoogleApiClient oGoogleApiClient;
	private static final String DIALOG_ERROR = "dialog_error";
	private static final int REQUEST_RESOLVE_ERROR = 1001;
	/**
	 * Target of route building; set through setCurrentPoint. openRoutes reads its coordinates, so
	 * it has to be set first.
	 */
	private Point oCurrentPoint;


	/**
	 * Handles both zoom buttons with one listener by checking the clicked view id. It goes through
	 * fragment.getMap() rather than oMap, and any exception is swallowed, so a click before the
	 * map exists does nothing.
	 */
	class MapZoomButtonsListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				if(fragment != null)
				{
					if (v.getId() == R.id.btn_scale_plus)
						fragment.getMap().animateCamera( CameraUpdateFactory.zoomIn() );
				
					if (v.getId() == R.id.btn_scale_minus)
						fragment.getMap().animateCamera( CameraUpdateFactory.zoomOut() );
				}
			}
			catch(Exception e){ }
			
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("ST: creating view for map fragment. savedInstanceState="+savedInstanceState);
		oMapFragment = inflater.inflate(R.layout.fragment_map, container, false);
		return oMapFragment;	
	}
	
	/**
	 * Retained instance: the fragment object, with its map, geo manager and API client, survives
	 * configuration changes while its views are recreated.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		pHelper= new PermissionHelper(getActivity());
		setRetainInstance(true);
		initGoogleAPI();
	}
	
	/**
	 * Handles the permission result screen. Only request code 111 with a matching tag and a
	 * granted fine location permission re-runs the deferred action. Every other result returns
	 * early without calling super.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{

		if (requestCode == 111&& PERMISSIONS_LOCATION_TAG.equals(data.getExtras().getString(CommonData.EXTRA_PERMISSION_ANSWER_TAG)) && pHelper.getPermissionFromResponce(data.getExtras().getString("perm_answer"), Manifest.permission.ACCESS_FINE_LOCATION)) {
			gotoMyPlacement();
		} else if (requestCode == 111&& PERMISSIONS_ROUTE_TAG.equals(data.getExtras().getString(CommonData.EXTRA_PERMISSION_ANSWER_TAG)) && pHelper.getPermissionFromResponce(data.getExtras().getString("perm_answer"), Manifest.permission.ACCESS_FINE_LOCATION)) {
			openRoutes(null);
		} else {
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);

	}
	
	/**
	 * The location API client is built only on SDK 21 and above. On older devices oGoogleApiClient
	 * stays null, and onStart and onStop skip it.
	 */
	private void initGoogleAPI()
	{
		if(Build.VERSION.SDK_INT >= 21)
			oGoogleApiClient = new GoogleApiClient.Builder(ProtoApplication.getContext(), this, this)
										 .addApi(LocationServices.API)
										 .build();		
	}
	
	@Override
	public void onViewCreated(View oView, Bundle oState)
	{
		Log.d("ST: view created. initiating map fragment. savedInstanceState="+oState);
		super.onViewCreated(oView, oState);
		initRoutes(oView);
		GoogleMapOptions oOpts = new GoogleMapOptions();
		// Camera priority: the position saved in onSaveInstanceState, then the last network
		// location at zoom 10 if fine location is granted, otherwise the map's default camera.
		if((oState != null) && oState.containsKey("camera_pos"))
		{
			oOpts.camera((CameraPosition) oState.getParcelable("camera_pos"));
		}
		else
		{
			Location oLoc = null;
			if(pHelper.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION))
				oLoc = ((LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(oLoc != null)
				oOpts.camera(new CameraPosition(new LatLng(oLoc.getLatitude(), oLoc.getLongitude()), 10f, 0, 0));
		}
		// The map type is stored as a string preference and parsed to an int here; a missing
		// preference falls back to "1".
		oOpts.mapType(Integer.valueOf(getActivity().getPreferences(Context.MODE_PRIVATE).getString("com.ixmeno.wifi.preference.map_mode", "1")));
		oOpts.zoomControlsEnabled(false);
		
		// Stashed only here; the geo manager does not exist until initMap runs after the map is
		// ready.
		if((oState != null) && oState.containsKey("geo_man_state"))
			oGeoManagerState = oState.getBundle("geo_man_state");
		
		fragment = SupportMapFragment.newInstance(oOpts);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.map, fragment);
		ft.commit();		

		// The map arrives asynchronously in onMapReady; everything that needs oMap is set up from
		// there.
		fragment.getMapAsync(this);
		
		MapZoomButtonsListener oZoomListener = new MapZoomButtonsListener();
		
		ImageButton oZoomInButton = (ImageButton)oView.findViewById(R.id.btn_scale_plus);
		oZoomInButton.setOnClickListener(oZoomListener);
		ImageButton oZoomOutButton = (ImageButton)oView.findViewById(R.id.btn_scale_minus);
		oZoomOutButton.setOnClickListener(oZoomListener);
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		oMap = googleMap;
		initMap();
	}

	private SearchTask oSearchTask;
	/**
	 * One geocoder hit: the joined address text, the straight-line metres from the user's
	 * location, and the coordinates.
	 */
	public class SearchResult
	{
		String sName;
		float fDist;
		LatLng oLatLng;
		
		public SearchResult(Address oAddr, Location oCurLoc)
		{
			Location oLoc = new Location("");
			oLoc.setLatitude(oAddr.getLatitude());
			oLoc.setLongitude(oAddr.getLongitude());
			// With no current location the distance stays 0.
			if(oCurLoc != null)
				fDist = oCurLoc.distanceTo(oLoc);
			oLatLng = new LatLng(oAddr.getLatitude(), oAddr.getLongitude());
			sName = "";
			// Joins every address line with ", " in front of each, then removes the first two
			// characters. Lines "Main St" and "Springfield" become "Main St, Springfield". With no
			// lines the name stays empty.
			for(int i=0; i<=oAddr.getMaxAddressLineIndex(); i++)
				sName += ", "+oAddr.getAddressLine(i);
			if(!TextUtils.isEmpty(sName))
				sName = sName.substring(2);
		}
		
		public String toString()
		{
			return sName+", distance: "+fDist+", location:"+oLatLng;
		}
	}
		
    /**
     * Runs a geocoder lookup off the UI thread and shows the outcome on it. A null result means
     * the lookup failed and the user has already been warned; an empty list means no matches.
     */
    private class SearchTask extends AsyncTask<Void, Void, List<SearchResult>>
    {
		private String sSearchString;
		private Location oCurLoc;
    	public SearchTask(Location myLocation, String sSearchString)
		{
    		this.oCurLoc = myLocation;
    		this.sSearchString = sSearchString;
    		Log.d("MyLocation is:"+myLocation);
		}

    	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    	@Override
        protected void onCancelled(List<SearchResult> result) {
            Log.d("Searching for ONCANCELLED ");
    		super.onCancelled(result);
        }
		
		@Override
		protected void onCancelled() {
		
		}
    	
        @Override
        protected List<SearchResult> doInBackground( Void... params )
        { Log.d("Searching for "+sSearchString);
	        if(SettingsCommon.bUseGoogleAnalytics)
			{
	        	EventCollector.createGAEvent("search", "google maps search", sSearchString, 1L);
			}
	
            Geocoder oCoder = new Geocoder(getActivity());
            List<SearchResult> oList = new ArrayList<SearchResult>();
            try
            {
            	// Asks for at most 10 matches. Addresses without both latitude and longitude are
            	// dropped because they cannot be placed on the map.
            	List<Address> oAddrList = oCoder.getFromLocationName(sSearchString, 10);
            	for(Address oAddr : oAddrList)
            	{
            		if(oAddr.hasLatitude() && oAddr.hasLongitude())
            		{
						oList.add(new SearchResult(oAddr, oCurLoc));
            			Log.d("ADDRESS: "+oAddr);
            		}
            	}
            }
            catch (IOException e)
            {

				e.printStackTrace();
				// Background thread, so the toast is posted to the UI thread. The activity is
				// checked first since the fragment may be detached by now.
				if(getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), getString(R.string.map_search_torestart), Toast.LENGTH_LONG).show();
						}
					});
				}
				return null;
            }
            return oList;
        }
		

        @Override
        protected void onPostExecute( final List<SearchResult> oList )
        {
            // Null comes from the failed lookup path and is ignored here because that path already
            // showed a toast.
            if(oList != null)
            {
	            if(oList.size() == 0)
	            {
	                Toast.makeText(getActivity(), getString(R.string.map_search_noresult_), Toast.LENGTH_LONG).show();
	            }
	            else
	            {
	            	for(SearchResult oItem : oList)
	            		Log.d("GOT SEARCH RESULT: "+oItem);
	                // A single match is shown right away; several matches open a popup to choose
	                // from.
	                if(oList.size() == 1)
	                	gotoPlacement(oList.get(0));
	                else
	                {
	                	String[] oMenu = new String[oList.size()];
	                	String[] oMenuDist = new String[oList.size()];
	                	int[] oIds = new int[oList.size()];
	                	for(int i=0; i<oList.size(); i++)
	                	{
	                		// Each menu entry's id is its list index, which the click handler
	                		// reads back from the view tag to pick the result.
	                		oIds[i] = i;
	                		oMenu[i] = oList.get(i).sName;
	                		float fDist = oList.get(i).fDist;
	                		// Above 1000 m the distance is shown in whole km, because Math.round
	                		// returns an int and the /10 is integer division: 2345 m gives
	                		// round(23.45)=23, then 23/10=2, "2km". Otherwise it is rounded to
	                		// tens of metres: 437 m gives round(43.7)=44, times 10, "440m";
	                		// exactly 1000 m shows as "1000m".
	                		oMenuDist[i] = fDist>1000?Math.round(fDist/100)/10+"km":Math.round(fDist/10)*10+"m";
	                	}
	                	
	                	MenuPopupWindow oMenuWindow = new MenuPopupWindow(getActivity(), R.layout.menu_common,
	                			R.layout.menu_item_search, oMenu, oMenuDist, oIds, -1);
		                oMenuWindow.setOnClick(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								int nId = (Integer)v.getTag();
								Log.d("SELECTED ITEM "+nId);
								gotoPlacement(oList.get(nId));
							}
						});
	                	// The popup is sized and placed against the activity's fake action bar so
	                	// it appears just below the search field area.
	                	View oAnchorView = getActivity().findViewById(R.id.cardview_fakeactionbar);
		                oMenuWindow.setWidth(oAnchorView.getWidth());
		                oMenuWindow.setWindowLayoutMode(oAnchorView.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
	
		                
		                oMenuWindow.showAtLocation(oAnchorView, Gravity.TOP | Gravity.RIGHT, 0, 0);
		                oMenuWindow.setClippingEnabled(true);
		                oMenuWindow.setOutsideTouchable(true);
		                oMenuWindow.setBackgroundDrawable(new ColorDrawable(0));
		                oMenuWindow.setFocusable(true);
		                oMenuWindow.update(oAnchorView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	                }
	            }
            }
        }
    }	

	@SuppressLint("NewApi")
    public void performSearch( String sSearchString ) {
        
        // Search needs the map and a current user location (used for result distances); without
        // either it does nothing.
        if ( TextUtils.isEmpty( sSearchString ) || oMap == null ||  oMap.getMyLocation() == null )
            return;
        // Only one search runs at a time; a new query cancels the previous task.
        if(oSearchTask != null)
        	oSearchTask.cancel(true);
        oSearchTask = new SearchTask(oMap.getMyLocation(), sSearchString);
        // From API 11 on, plain execute() uses a serial executor, so the thread pool is chosen
        // explicitly.
        if(Build.VERSION.SDK_INT >= 11)
        	oSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
        	oSearchTask.execute();
    }    
	
    /**
     * Looks up the route panel views once per view creation. The clear button hands control back
     * to the activity's point info panel instead of clearing routes directly.
     */
    protected void initRoutes(View oFragView)
    {
    	oRouteFrame = oFragView.findViewById(R.id.frame_route);
    	oRouteCarFrame = oFragView.findViewById(R.id.route_car_frame);
    	oRouteWalkFrame = oFragView.findViewById(R.id.route_walk_frame);
    	oRouteWait = oFragView.findViewById(R.id.tv_route_wait);
    	oRouteNo = oFragView.findViewById(R.id.tv_route_no);
    	oTvRouteName = (TextView)oFragView.findViewById(R.id.tv_route_name);
    	oTvRouteCar = (TextView)oFragView.findViewById(R.id.tv_route_car);
    	oTvRouteWalk = (TextView)oFragView.findViewById(R.id.tv_route_walk);
    	oFragView.findViewById(R.id.btn_route_clear).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
    	    	((MainMapActivity)getActivity()).showPointInfoPanel();
			}
		});
    }
    
    protected void initMap()
    {
		// The built-in location button and toolbar are turned off; the fragment supplies its own
		// controls.
		oMap.getUiSettings().setMyLocationButtonEnabled(false);
		oMap.getUiSettings().setMapToolbarEnabled(false);
		if(pHelper.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) oMap.setMyLocationEnabled(true);
		oMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener()
		{
			
			@Override
			public void onMyLocationChange(Location oLoc)
			{
				if(bFirstRefresh)
				{
					bFirstRefresh = false;
					oMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(oLoc.getLatitude(), oLoc.getLongitude()), 10));
				}
			}
		});
		// Created only now because it needs the ready map. It takes the saved state and the resume
		// flag gathered before the map existed.
		oGeoMan = new GoogleMapGeoManager(this, oMap, oGeoManagerState, bResumeGeoManAtInit);
		oMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
		{
			@Override
			public boolean onMarkerClick(Marker oMarker)
			{
				// A marker with an empty snippet is not tied to a point, so a click zooms in one
				// level on it and clears the selection.
				if(TextUtils.isEmpty(oMarker.getSnippet()))
				{
					LatLng pos = oMarker.getPosition();
					oMap.moveCamera( CameraUpdateFactory.newLatLngZoom(pos, oMap.getCameraPosition().zoom + 1) );
					((MainMapActivity)getActivity()).setCurrentPoint(null);
				}
				else
				{
					List<Point> points = oGeoMan.getPointFromPosition(oMarker.getPosition());
					// Several points share this position. Repeated clicks on the same marker cycle
					// through them: with 3 points the index goes 0, 1, 2, 0. A click on a
					// different position starts at 0 again. The markers are redrawn with the new
					// index.
					if (points.size() > 1) //показываем следующую по списку
					{
						if (mClickedPosition != null && mClickedPosition.equals(oMarker.getPosition())) {
							mClickedIndex = (mClickedIndex + 1) % points.size();
						} else {
							mClickedIndex = 0;
						}
						try {
							((MainMapActivity)getActivity()).setCurrentPoint(points.get(mClickedIndex));
						} catch (Exception e) { }
						mClickedPosition = oMarker.getPosition();
						reDrawMarkers();
					}
					else if (points.size() == 1) //одна точка. показываем ее
					{
						mClickedIndex = -1;
						((MainMapActivity)getActivity()).setCurrentPoint(points.get(0));
					}
					else //ищем точку по snippet маркера
					{
						Point oPoint = oGeoMan.getPoint(oMarker.getSnippet());
						((MainMapActivity)getActivity()).setCurrentPoint(oPoint);
					}
				}
				// Returning false keeps the map's default click handling, which centres the marker
				// and opens its info window.
				return false;
			}
		});
		oMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
		{
			@Override
			public void onMapClick(LatLng latLng)
			{
				// A tap on empty map resets the cycle index and clears the selection.
				mClickedIndex = -1;
				((MainMapActivity)getActivity()).setCurrentPoint(null);
			}
		});
		// Applies a callback registered through setOnMapLoadedCallback before the map was ready.
		if(oMapLoadedCallback != null)
			oMap.setOnMapLoadedCallback(oMapLoadedCallback);
    }
    /**
     * Cycle state for markers holding several points: the last clicked position and the index
     * shown there, -1 when nothing is cycling.
     */
    private int mClickedIndex;
    private LatLng mClickedPosition;
    private void reDrawMarkers() {
    	oGeoMan.reDrawMarkers(mClickedPosition, mClickedIndex);
    }
    
    private GoogleMap.OnMapLoadedCallback oMapLoadedCallback;
    
    /**
     * 
     * @param oCallback вызывается, когда карта прогрузилась (полностью завершены все ее запросы) 
     */
    public void setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback oCallback)
    {
    	oMapLoadedCallback = oCallback;
    	// If the map is not ready yet, the callback is only stored and initMap attaches it later.
    	if(oMap != null)
    		oMap.setOnMapLoadedCallback(oMapLoadedCallback);
    }
    
	/**
	 * Removes the previous search pin first so at most one is on the map, then adds the new one
	 * and pans to it over 3000 ms.
	 */
	public void gotoPlacement(SearchResult oPlace)
	{ 
        if(oSearchMarker != null)
			oSearchMarker.remove();
		oSearchMarkerOptions = new MarkerOptions()
			.position(oPlace.oLatLng)
			.title(oPlace.sName)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_findlocation));
		showSearchMarker();
		oMap.animateCamera(CameraUpdateFactory.newLatLng(oPlace.oLatLng), 3000, null);
    }
	
	private void setMapType(int nNewValue)
	{
        oMap.setMapType(nNewValue);
	}
	
    
    /**
     * The default zoom of 20 is close street level.
     */
    public void gotoMyPlacement()
    {
    	gotoMyPlacement(20);
    }
	public void gotoMyPlacement(int zoom)
	{
		try
		{
			// Without fine location permission it requests permissions with the location tag;
			// onActivityResult calls this again on success. With no location fix yet it does
			// nothing, and any exception is swallowed.
			if(pHelper.isPermissionGranted(
				Manifest.permission.ACCESS_FINE_LOCATION)) {
				// Fallback when called before onMapReady has stored the map.
				if(oMap == null)
					oMap = fragment.getMap();
				Location oPos = oMap.getMyLocation();
				if(oPos != null)
				{
					oMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(oPos.getLatitude(), oPos.getLongitude()), zoom), 3000, null);
				}
			}
			else {
				pHelper.requestPermissionsArray(CommonData.OSMINOWIFI_PERMISSIONS_ARRAY, PERMISSIONS_LOCATION_TAG);

			}
		}
		catch(Exception e){}
	}
	
	@Override
	public void onPause()
	{
		// Lets the geo manager stop its work while the fragment is not visible.
		if(oGeoMan != null) oGeoMan.pause();
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(oGeoMan != null)
		{
			oGeoMan.resume();
		}
		else bResumeGeoManAtInit = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle oState)
	{
	Log.i("save instance state");
		// Both entries are read back in onViewCreated: the geo manager state for initMap and the
		// camera position for the map options.
		if(oGeoMan != null)
			oState.putBundle("geo_man_state", oGeoMan.getState());
		if(oMap != null)
			oState.putParcelable("camera_pos", oMap.getCameraPosition());
		super.onSaveInstanceState(oState);
	}
	

	
	//	ПРОКЛАДКА МАРШРУТА

	public void openRoutes(final PointFragment oFrag) 
	{
		if(oMap != null)
		{
			if(pHelper.isPermissionGranted(
				Manifest.permission.ACCESS_COARSE_LOCATION)) {
				Location oPos = oMap.getMyLocation();
				if(oPos != null)
				{
					
					showRouteWaiting();
					
					RouteManager.getRoutes(oPos.getLatitude(), 
							oPos.getLongitude(), 
							oCurrentPoint.fY,
							oCurrentPoint.fX,
							new RouteManager.RouteCallback()
					{
						
						@Override
						public void onGetRoutes(HashMap<RouteManager.ERouteModes, Route> oRoutes)
						{
							final Activity oAct = getActivity();
							// Results are dropped if the fragment has left its activity or the
							// route panel was hidden meanwhile (hideRoutes sets it to GONE), so a
							// late answer cannot bring routes back.
							if(oAct != null && oRouteFrame.getVisibility() == View.VISIBLE)
							{
								oLineOp1 = new PolylineOptions();
								oLineOp2 = new PolylineOptions();
								
								DisplayMetrics dm = oAct.getResources().getDisplayMetrics();
								float density = dm.density;
							
								Route oRouteCar = oRoutes.get(RouteManager.ERouteModes.R_CAR);
								if(oRouteCar != null)
								{
									for(LatLng oPnt : oRouteCar.getWay())
										oLineOp1.add(oPnt);
									oLineOp1.color( oAct.getResources().getColor(R.color.route_car));
									oLineOp1.width(density * 8f);
									sRouteCarText = oRouteCar.getDistance()+"\n"+oRouteCar.getDuration();
								}
								Route oRouteWalk = oRoutes.get(RouteManager.ERouteModes.R_WALK);
								if(oRouteWalk != null)
								{
									for(LatLng oPnt : oRouteWalk.getWay())
										oLineOp2.add(oPnt);
									oLineOp2.color(oAct.getResources().getColor(R.color.route_walk));
									oLineOp2.width(density * 3f);
									sRouteWalkText = oRouteWalk.getDistance()+"\n"+oRouteWalk.getDuration(); 
								} 
										
								// Polyline options and text are prepared here, but the views and
								// map are touched only on the UI thread.
								oAct.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										oRouteWait.setVisibility(View.GONE);
										oTvRouteName.setText(oCurrentPoint.getName());
										showRoutes();
									}
								});
							}
						}
					});
				}
			} else {
				pHelper.requestPermissionsArray(CommonData.OSMINOWIFI_PERMISSIONS_ARRAY, PERMISSIONS_ROUTE_TAG);

			}
		}
	}
	
	/**
	 * Opens the route panel in its waiting state, hiding both route rows and the no-route label
	 * until showRoutes decides what to show.
	 */
	private void showRouteWaiting()
	{
		((MainMapActivity)getActivity()).hidePointInfoPanel();
		oRouteFrame.setVisibility(View.VISIBLE);
		oRouteWait.setVisibility(View.VISIBLE);
		oRouteCarFrame.setVisibility(View.GONE);
		oRouteWalkFrame.setVisibility(View.GONE);
		oRouteNo.setVisibility(View.GONE);
	}
	
	/**
	 * Removes both polylines and forgets their options so a later showRoutes has nothing to
	 * redraw, then hides the panel. setCurrentPoint calls this when the selection is cleared.
	 */
	public void hideRoutes() 
	{
		if (oLine1 != null) 
		{
			oLine1.remove();
			oLine1 = null;
			oLineOp1 = null;
		}
		if (oLine2 != null) 
		{
			oLine2.remove();
			oLine2 = null;
			oLineOp2 = null;
		}
		if(oRouteFrame != null) oRouteFrame.setVisibility(View.GONE);
	}


	/**
	 * Redraws from the stored options: each mode with at least one point gets its polyline, row
	 * and text. If neither has points, the no-route label is shown.
	 */
	public void showRoutes() 
	{
		boolean bShown = false;
		if (oLine1 != null) 
			oLine1.remove();
			
		if (oLine2 != null) 
			oLine2.remove();
	
		if(oLineOp1 != null && oLineOp1.getPoints().size()>0)
		{
			oRouteCarFrame.setVisibility(View.VISIBLE);
			oLine1 = oMap.addPolyline(oLineOp1);
			oTvRouteCar.setText(sRouteCarText);
			bShown = true;
		}
		if(oLineOp2 != null && oLineOp2.getPoints().size()>0)
		{
			oRouteWalkFrame.setVisibility(View.VISIBLE);
			oLine2 = oMap.addPolyline(oLineOp2);
			oTvRouteWalk.setText(sRouteWalkText);
			bShown = true;
		}
		if(!bShown) oRouteNo.setVisibility(View.VISIBLE);
	}
	
	private Marker oSearchMarker = null;
	
	/**
	 * Adds the pin from the stored options, if any; the marker is kept so gotoPlacement can remove
	 * it later.
	 */
	public void showSearchMarker() {
		if (oSearchMarkerOptions != null)
		{
			oSearchMarker = oMap.addMarker(oSearchMarkerOptions);
		}
	}
	/**
	 * A null point also tears down any displayed routes, since they no longer have a target.
	 */
	public void setCurrentPoint(Point oPoint)
	{
		oCurrentPoint = oPoint;
		if(oPoint == null) hideRoutes();
	}
	
	/**
	 * If the map has not made the geo manager yet, one is created here with no saved state;
	 * exceptions during that are swallowed.
	 */
	public void setFilter(int nFilterVal)
	{ 
		if(oGeoMan != null)
		{
			oGeoMan.setMode(nFilterVal);
		}
		else
		try
		{
			oGeoMan = new GoogleMapGeoManager(this, oMap, null, bResumeGeoManAtInit);
			oGeoMan.setMode(nFilterVal);
		}
		catch(Exception e){}
	}

	/**
	 * Same lazy creation as setFilter; returns 0 when the manager cannot be created.
	 */
	public int getFilter()
	{
		int nFilterVal = 0;
		if(oGeoMan != null)
		{
			nFilterVal = oGeoMan.getMode();
		}
		else
		try
		{
			oGeoMan = new GoogleMapGeoManager(this, oMap, null, bResumeGeoManAtInit);
			nFilterVal = oGeoMan.getMode();
		}
		catch(Exception e){}
		return nFilterVal;
	}
	
	
// GOOGLE API***********************************************************************	
	
	
	private boolean bResolvingError = false;
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		Log.d("onConnectionFailed: "+result);
		if (!bResolvingError)
		{
		// Resolvable failures start the Play services resolution screen with
		// REQUEST_RESOLVE_ERROR. If that intent cannot be sent, the connection is tried again.
		if (result.hasResolution())
		{
			try
			{
				bResolvingError = true;
				result.startResolutionForResult(getActivity(), 
												REQUEST_RESOLVE_ERROR);
			}
			catch (IntentSender.SendIntentException e)
			{
				// повторное подключение
				oGoogleApiClient.connect();
			}
		} 
		else
		{
			// обработка ошибки
			showErrorDialog(result.getErrorCode());
			bResolvingError = true;
		}
		}
		
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		Log.d("onConnected: "+connectionHint);
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		Log.d("onConnectionSuspended: "+cause);
	}

	
	public void onStart()
	{
		super.onStart();
		// Connects with the fragment's visible lifetime; onStop disconnects.
		if(oGoogleApiClient != null) oGoogleApiClient.connect();
	}
	
	public void onStop()
	{
		if(oGoogleApiClient != null) oGoogleApiClient.disconnect();
		super.onStop();
	}
	
	  /**
	   * The error code goes through the fragment arguments so the dialog can be rebuilt from them.
	   */
	  private void showErrorDialog(int errorCode)
	  {
	    ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
	    Bundle args = new Bundle();
	    args.putInt(DIALOG_ERROR, errorCode);
	    dialogFragment.setArguments(args);
	    dialogFragment.show(getChildFragmentManager(), "errordialog");
	  }

	  public void onDialogDismissed()
	  {
	    bResolvingError = false;
	  }
	  
	  /* A fragment to display an error dialog */
	  public static class ErrorDialogFragment extends DialogFragment
	  {
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState)
	    {
	      Bundle arguments = getArguments();
	      int errorCode = arguments.getInt(DIALOG_ERROR);
	      return GoogleApiAvailability.getInstance().getErrorDialog(this.getActivity(),
	                                  errorCode, REQUEST_RESOLVE_ERROR);
	    }

	    @Override
	    public void onDismiss(DialogInterface dialog)
	    {
	    }
	  }  
}

/*
 * Hosts a map screen where the user picks a point, views its details in a card, searches by text
 * or voice, filters points and opens or clears routes. The map fragment and the point fragment are
 * coordinated through setCurrentPoint: the activity keeps the selected point, fills in its data
 * and address on a two-thread pool, and then pushes the result to both fragments on the UI thread.
 * The pool is created in onStart and shut down in onStop, and execute rebuilds it if it has fully
 * terminated. The floating buttons and the search card are moved or hidden in response to route
 * and panel changes, and clearing a route can trigger a rating prompt.
 */
package com.ixmeno.wifi.gui.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ixmeno.ads.lib.IxmenoIntAd;
import com.ixmeno.lib.ads.AdsHelper;
import com.ixmeno.lib.exchange.base.nezabudka.ACTIVITIES;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.lib.gui.common.GrandActivityActionBar;
import com.ixmeno.lib.gui.common.IExecutorActivity;
import com.ixmeno.lib.gui.common.IMyReviewActivity;
import com.ixmeno.lib.gui.common.IReviewManagerActivity;
import com.ixmeno.lib.gui.utils.StreeViewCache;
import com.ixmeno.lib.utils.DelayedStarter;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.utils.GeoManager;
import com.ixmeno.wifi.gui.material.fab.FloatingActionButton;
import com.ixmeno.wifi.gui.material.materialdialogs.CreateRateDialog;
import com.ixmeno.wifi.gui.material.materialdialogs.MaterialFilterAdapter;
import com.ixmeno.wifi.gui.material.materialdialogs.MaterialFilterListDialog;
import com.ixmeno.wifi_new.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMapActivity extends GrandActivityActionBar implements IExecutorActivity, IMyReviewActivity,
	IReviewManagerActivity, GoogleMap.OnMapLoadedCallback, DialogInterface.OnCancelListener
{
	/**
	 * Request code for the speech recognizer; onActivityResult matches it to route the recognized
	 * text into a search.
	 */
	private static final int REQUEST_CODE_VOICE = 343;

	public static final int ACT_PICTURES		= 301;
	/**
	 * Bundle keys for the selected point's state and for the saved point fragment reference,
	 * written in onSaveInstanceState and read in restorePointFromBundle.
	 */
	private static final String KEY_BUNDLE_CURRENT_POINT 		= "point";
	private static final String KEY_POINT_FRAGMENT				= "POINTFRAGMENT";
	private AdsHelper adsHelper;
	private Geocoder geocoder;
	/**
	 * Two-thread pool for background point lookups; it is recreated in onStart or execute and shut
	 * down in onStop.
	 */
	private ExecutorService 	oExecutor;
	private IxmenoIntAd oIxmenoAds;
	/**
	 * Currently selected point, or null when none is selected; onBackPressed clears it before the
	 * screen is left.
	 */
	private Point oCurrentPoint;
	private FloatingActionButton oFabMyloc;
	private FloatingActionButton oFabFilter;
	
	private FloatingActionButton oFabRoute;
	private FloatingActionButton oFabClearRoutes;
	
	private MapFragment			oMapFragment;				//фрагмент с картой
	private PointFragment		oPointFragment;				//фрагмент с описанием точки
	private InputMethodManager inputManager;
	@Override
	public ExecutorService getExecutor() {
		return oExecutor;
	}

	@Override
	public boolean execute(Runnable oRunnable) {
		// After onStop calls shutdown, the pool is shut down but not yet terminated until its
		// running tasks finish. In that window submit throws RejectedExecutionException, which is
		// caught here, so the task is dropped. The method returns true either way.
		if (oExecutor.isTerminated()) oExecutor = Executors.newScheduledThreadPool(2);
		try {
			oExecutor.submit(oRunnable);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both the parent-activity flag and the keep-screen-on window flag are set before the base
		// class's onCreate runs.
		bHasParentActivity = true;

		geocoder = new Geocoder(this, Locale.getDefault());
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep screen on
		super.onCreate(savedInstanceState);
		
		setTitleName(getString(R.string.map_header));
		setContentView(R.layout.activity_map);
		dStarter=new DelayedStarter(getApplicationContext(), "time_to_rate");
		
		// If Play services are missing, the root view is hidden and none of the views, listeners
		// or restore steps below are set up. A user-recoverable error also shows a dialog whose
		// cancel finishes the activity.
		if (!checkGooglePlayOk (this))
			findViewById (R.id.root).setVisibility (View.INVISIBLE);
		else 
		{
			// Must run before initViews, because initViews attaches listeners to the search field
			// and mic icon that this call looks up.
			initVoiceSearch();
			initViews();
			showAdvertismentIfNeed();
			
			MapsInitializer.initialize(this);
			
			EventCollector.createEventActivityOpen(ACTIVITIES.ACT_MAP);
			
			inputManager = (InputMethodManager) 
                    getSystemService(Context.INPUT_METHOD_SERVICE); 
	
			initImageLoader();

			// Only a recreated activity has state to restore. On a fresh start, the point card is
			// created later when the first point is set.
			if (savedInstanceState != null) 
			{
				restorePointFromBundle(savedInstanceState);
			}
		}
	}

	// DEBUG to output the bundle content.
    public void bundle2string (Bundle bundle)
    {
            // Debug helper that logs every key and value of a bundle at error level, or a single
            // line when the bundle is null.
            if (bundle != null)
            {
                    Set<String> keys = bundle.keySet();
                    Iterator<String> it = keys.iterator();
                    Log.e("Dumping Intent start");
                    while (it.hasNext()) 
                    {
                            String key = it.next();
                            Log.e("["+key+"=" + bundle.get(key)+"]");
                    }
                    Log.e("Dumping Intent end");
            }
            else
            	Log.e("No bundle");
    }
    
	/**
	 * Configures the shared image loader to use one worker thread and a weak-reference memory
	 * cache that keeps only one size of each image.
	 */
	private void initImageLoader() {
		// initialize Universal Image Loader
		ImageLoaderConfiguration oUILConfig = new ImageLoaderConfiguration.Builder(this)
			.denyCacheImageMultipleSizesInMemory()
			.memoryCache(new WeakMemoryCache())
			.threadPoolSize(1)
			.build();
		ImageLoader.getInstance().init(oUILConfig);
	}

	private void showAdvertismentIfNeed() {
		// The toast appears only when ads have not been purchased, the launching intent carries
		// show_ads=true, and logging is enabled.
		if (getIntent() != null && !SettingsCommon.bNoAdvPurchased)
		{
			if (getIntent().getExtras() != null)
			{
				if (getIntent().getExtras().getBoolean("show_ads", false))
				{
					if (SettingsCommon.toLog)
					{
						Toast.makeText(this, "getBoolean map", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * init activity views
	 */
	private void initViews() {
		// Reuses the fragments declared in the layout. Either field may still be null here;
		// initMap and initPointInfo create the missing ones.
		oMapFragment = (MapFragment) getSupportFragmentManager ().findFragmentById (R.id.map_panel);
		oPointFragment = (PointFragment) getSupportFragmentManager().findFragmentById(R.id.point_panel);
		
		oFabRoute = (FloatingActionButton) findViewById (R.id.btn_route);
		oFabMyloc = (FloatingActionButton) findViewById (R.id.fab_myloc);
		oFabFilter = (FloatingActionButton) findViewById (R.id.fab_filter);
		oFabClearRoutes = (FloatingActionButton) findViewById (R.id.btn_clear_routes);

		//show filter options
		oFabFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showFilterMenu();
			}
		});
		
		//center to my placement
		oFabMyloc.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				if (oMapFragment != null) 
					oMapFragment.gotoMyPlacement();
			}
		});
		
		//route
		oFabRoute.setOnClickListener(new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				openRoutes();
			}
		});
		
		//clear route
		oFabClearRoutes.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				hideRoutes ();
				showPointInfoPanel ();
				// Undoes the edge placement that setupClearRoutesFabOnTheEdge gave this button
				// when the routes were opened.
				oFabClearRoutes.moveDown ();
				oFabClearRoutes.setVisibility (View.GONE);
			}
		});
		
		mSearchEditText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean bIsDone = false;
				// Reacts only to the ACTION_DOWN of Enter, so a single key press triggers one
				// search instead of two. Returning true consumes the key.
				if (event.getAction() == KeyEvent.ACTION_DOWN &&
			            event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				 {
					bIsDone = true;
					oMapFragment.performSearch(mSearchEditText.getText().toString());
				 }
				 return bIsDone;
			}

		});
		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
					oMapFragment.performSearch(mSearchEditText.getText().toString());
					return true;
				}
				return false;
			}
		});
		mSearchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// A non-empty field turns the icon into a clear button. An empty field turns it
				// back into the mic, and the icon is hidden again when no speech recognizer is
				// installed.
				if (s.length() > 0) {
					mSearchMicImageView.setImageResource(R.drawable.icon_cross);
					mSearchMicImageView.setOnClickListener(mSearchClearClickListener);
					mSearchMicImageView.setVisibility(View.VISIBLE);
				} else {
					mSearchMicImageView.setImageResource(R.drawable.icon_mic);
					mSearchMicImageView.setOnClickListener(mSearchVoiceClickListener);
					if (!isVoiceSearchPresent) {
						mSearchMicImageView.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	private void restorePointFromBundle(Bundle savedInstanceState){
		//restore fragment
		if (savedInstanceState.containsKey(KEY_POINT_FRAGMENT)) {
			Fragment fragment = getSupportFragmentManager().getFragment(savedInstanceState, KEY_POINT_FRAGMENT);
			if(fragment instanceof PointFragment){
				oPointFragment = (PointFragment) fragment;
				moveMyLocFabUp();
			}
		}

		//restore point
		if (savedInstanceState.containsKey(KEY_BUNDLE_CURRENT_POINT)) {
			oCurrentPoint = new Point(savedInstanceState.getBundle(KEY_BUNDLE_CURRENT_POINT));
		}
		// Here the argument equals the field by reference, so no background fill starts; the saved
		// point, or null, is only pushed to the fragments. When the point fragment is absent, this
		// call also creates it hidden.
		setCurrentPoint(oCurrentPoint);
	}

	boolean isVoiceSearchPresent;
	private ImageView mSearchMicImageView;
	private android.widget.EditText mSearchEditText;
	private View.OnClickListener mSearchClearClickListener;
	private View.OnClickListener mSearchVoiceClickListener;
	private android.support.v7.widget.CardView mSearchView;
	private void initVoiceSearch() {
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// Voice search counts as available when at least one installed activity handles the
		// speech-recognition intent; otherwise the mic icon stays hidden.
		isVoiceSearchPresent = activities.size() != 0;
		mSearchEditText = (EditText) findViewById(R.id.et_map_search);
		mSearchMicImageView = (ImageView) findViewById(R.id.iv_map_search_mic);
		mSearchView = (CardView) findViewById(R.id.cardview_fakeactionbar);
		if (!isVoiceSearchPresent) {
			mSearchMicImageView.setVisibility(View.GONE);
		} 
		mSearchClearClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSearchEditText.setText("");
			}
		};
		mSearchVoiceClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startVoiceRecognition();
			}
		};
		mSearchMicImageView.setOnClickListener(mSearchVoiceClickListener);
	}
	
	private void startVoiceRecognition() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Asks the recognizer for a single best match, which onActivityResult reads as element 0.
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		startActivityForResult(intent, REQUEST_CODE_VOICE);		
	}
	@Override
	protected void onStart() {
		// Creates a fresh pool on each start, because onStop shuts the previous one down.
		if (oExecutor == null || oExecutor.isShutdown()) oExecutor = Executors.newScheduledThreadPool(2);
			
		initMap();
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		StreeViewCache.destroy();
		super.onStop();
		// Shutdown lets queued and running lookups finish, but later execute calls are rejected
		// until the pool terminates.
		oExecutor.shutdown();  
	}
	
	
	/** сохранение данных для перезагрузки
	 */
	@Override
	protected void onSaveInstanceState(Bundle oState) {
		// The point is stored as its own state bundle, and the point fragment is stored as a
		// reference in the same state.
		if (oCurrentPoint != null) {
			oState.putBundle(KEY_BUNDLE_CURRENT_POINT, oCurrentPoint.getState());
		}
		if(getSupportFragmentManager() !=null && oPointFragment !=null) {
			//save fragment
			getSupportFragmentManager().putFragment(oState,KEY_POINT_FRAGMENT,oPointFragment);
		}
		super.onSaveInstanceState(oState);
	}
	
	/**
	 * Handles results of started activities, including voice search
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Every result is forwarded to the map fragment first, before the request codes this
		// activity handles itself.
		oMapFragment.onActivityResult(requestCode, resultCode, data);
		// For request code 8 with an OK result, an interstitial is shown, but only when ads are
		// not purchased and the helper is set.
		if ((requestCode==8)&&(resultCode==Activity.RESULT_OK)) {
			if (!SettingsCommon.bNoAdvPurchased && adsHelper != null) {
				adsHelper.showInterstitial();
			} 
		}
		
		//Voice search
		if (requestCode == REQUEST_CODE_VOICE && resultCode == RESULT_OK) {
		    ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		    mSearchEditText.setText(matches.get(0));
		    oMapFragment.performSearch(matches.get(0));
		}
		
		super.onActivityResult(requestCode, resultCode, data);		
	}

	/** 
	 * init maps
	 */
	private void initMap() {
		// The map fragment is created and added only if the layout did not supply one. The load
		// callback is registered again on every start.
		if (oMapFragment == null) {
			oMapFragment = new MapFragment();
			getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.map_panel, oMapFragment)
				.commit();
		}
		oMapFragment.setOnMapLoadedCallback(this);
	}

	/** init point info, when not presented
	 */
	private void initPointInfo() {
		if (oPointFragment == null) {
			oPointFragment = new PointFragment();
			// The point card is added hidden and is shown later through showPointInfoPanel.
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.point_panel, oPointFragment)
				.hide(oPointFragment)
				.commit();
		}
	}
	
	@Override
	public void onBackPressed() {
		// A first back press deselects the point; a later one leaves the screen.
		if (oCurrentPoint != null) 
		{
			setCurrentPoint(null);
		} 
		else super.onBackPressed();
	}

	private MaterialFilterListDialog materialFilterListDialog;
	private void showFilterMenu() {
		// The dialog receives the labels from point_show_modes and the map's current filter for
		// marking the active item.
		MaterialFilterListDialog.Builder builder = new MaterialFilterListDialog.Builder(this,
				getString(R.string.filter_menu_title),
				new String[]{"1","2"});
		builder.setAdapter(new MaterialFilterAdapter(this,
				getResources().getStringArray(R.array.point_show_modes),
				oMapFragment.getFilter(),
				new MaterialFilterAdapter.ActionListener() {
					@Override
					public void onClick(int position) {
						// The value array must match the label array in order and length and
						// contain integers. Position 1 in the labels maps to aMenuVal[1], which is
						// parsed and applied.
						String[] aMenuVal = getResources().getStringArray(R.array.point_show_val);
						int nFilterVal = Integer.parseInt(aMenuVal[position]);
						Log.d("SELECTED pos = " + position + " ITEM = " + nFilterVal);
						oMapFragment.setFilter(nFilterVal);

						PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
								.edit().putString("com.ixmeno.wifi.preference.point_show_mode", aMenuVal[position]).commit();
						// The field is read at click time, so it already refers to the dialog
						// built below.
						if (materialFilterListDialog!=null){
							materialFilterListDialog.dismiss();
						}
					}
				}));
		materialFilterListDialog = builder.build();
		materialFilterListDialog.show();
	}
	
	/**
	 * Выбор текущей точки: дополняет её данные и адрес в фоне, показывает на карте и в карточке
	 */
	public void setCurrentPoint(Point oPoint) 
	{ 
		
		// The check compares references. Re-setting the same instance refreshes the map and the
		// card without starting a new background fill.
		if (oPoint != oCurrentPoint) 
		{
			oCurrentPoint = oPoint;
			if (oCurrentPoint != null) 
			{
				execute(new Runnable() 
				{
					@Override
					public void run() 
					{
						// Runs on the pool thread. getFilledPoint completes the point's data, and
						// the result is used only if it still equals the point current at the time
						// the task finishes; a result for a point the user has since left is
						// discarded.
						final Point oPoint = new GeoManager(getApplicationContext()).getFilledPoint(oCurrentPoint);
						if (oPoint != null && oPoint.equals(oCurrentPoint)) 
						{
							// The geocoder is asked only when no address is known. With first line
							// "1 Main St", locality "Springfield" and country "Canada", the result
							// is "1 Main St, Springfield, Canada". If lookup fails, the address
							// stays empty.
							if (oPoint.sAddress.equals("")) 
							{
								try 
								{
									List<Address> aAddresses =  geocoder.getFromLocation(oPoint.getLocation().getLatitude(), oPoint.getLocation().getLongitude(), 1);
									if (aAddresses != null && aAddresses.size() > 0) 
									{
										Address oAddress = aAddresses.get(0);
										oPoint.sAddress = String.format("%s, %s, %s",
													oAddress.getMaxAddressLineIndex() >= 0 ? oAddress.getAddressLine(0) : "",
													oAddress.getLocality(), oAddress.getCountryName());
									}
								} catch (IOException e) 
								{
									e.printStackTrace();
								}
							}
							// Hands the filled point back to the UI thread, where setCurrentPoint
							// updates the field and both fragments.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setCurrentPoint(oPoint);
								}
							});
						}
					}
				});
			}
		}
		
		// The fragments are updated on every call, including null, which clears the selection on
		// the map and in the card.
		if (oMapFragment != null) 
		{
			oMapFragment.setCurrentPoint(oPoint);
		}
		
		if (oPointFragment == null) 
		{
			initPointInfo();
		}
		oPointFragment.setCurrentPoint(oPoint);
	}
	
	@Override
	public Point getCurrentPoint() {
		return oCurrentPoint;
	}

	@Override
	public void openMyReview() {
		if (oCurrentPoint != null) {
			Intent oPicturesIntent = new Intent(this, MyReviewActivity.class); 
			// The point is passed as its string form under the current_point extra. Nothing is
			// started when no point is selected.
			oPicturesIntent.putExtra ("current_point", oCurrentPoint.toString ());
			startActivity(oPicturesIntent);
		}
	}

	@Override
	public void openReviews() {
		if (oCurrentPoint != null) {
			Intent oIntent = new Intent(this, ReviewsActivity.class); 
			oIntent.putExtra ("current_point", oCurrentPoint.toString ());
			startActivity(oIntent);
		}
	}

	@Override
	public boolean hasRoutingManager() {
		return true;
	}

	@Override
	public void openRoutes() {
		// The point fragment is passed to the map so the route can be built for the shown point.
		// The buttons are then rearranged for route mode.
		oMapFragment.openRoutes(oPointFragment);
		moveMyLocFabUp ();
		setupClearRoutesFabOnTheEdge ();
	}
	
	public void hideRoutes(){
		oMapFragment.hideRoutes();
		hideClearRoutesFab ();	
		// The rating prompt needs three conditions: it has not been rated, it was not dismissed in
		// this session, and the delayed starter reports that the time has come.
		if (!SettingsCommon.bRateShown && !SettingsCommon.bTempRateShown && dStarter.isActionTime(new Date().getTime())){
			showRateDialog ();
		}
	}

	@Override
	public void setSpotType(int nSpotType) {
	}

	/**
	 * Методы для управления видимостью карточки с точкой
	 */
	
	public void showPointInfoPanel() {
		// Showing or hiding the point card also removes the clear-routes button from the edge.
		hideClearRoutesFab ();
		oPointFragment.show ();
	}
	
	public void hidePointInfoPanel() {
		hideClearRoutesFab ();
		oPointFragment.hide ();
	}
	
	/**
	 * После загрузки карты отобразить точку из интента или перейти к текущему местоположению, если нужно
	 */
	@Override
	public void onMapLoaded() {
								
		// Handles launch extras in priority order: a JSON point under goto_location, then
		// goto_mylocation, then open_map, which passes 17. A JSON parse error is only logged, and
		// the later options are not tried. The point goes straight to the map fragment, so the
		// activity's current point and the card are not updated here.
		String sPoint = getIntent().getStringExtra("goto_location");
		if (sPoint != null) {
			try {
				oMapFragment.setCurrentPoint(new Point(new JSONObject(sPoint)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (getIntent().getBooleanExtra("goto_mylocation", false)){
			oMapFragment.gotoMyPlacement();
		} else if (getIntent().getBooleanExtra("open_map", false)){
			oMapFragment.gotoMyPlacement(17);
		}
	}
	
		/** перенести кнопку позиционирования выше/ниже - при отображении/скрытии панели с точкой
	 */
	
	public void moveMyLocFabUp()
	{
			// Called when the point card appears. Both buttons are made visible and shifted above
			// it.
			if (oFabMyloc != null) {
				oFabMyloc.setVisibility (View.VISIBLE);
				oFabMyloc.moveAbove (true);
			}
			if (oFabFilter != null) {
				oFabFilter.setVisibility (View.VISIBLE);
				oFabFilter.moveAbove (true);
			}
	}
	
	public void moveMyLocFabDown()
	{
		if (oFabMyloc != null){
			oFabMyloc.moveAbove (false);
		}
		if (oFabFilter != null){
			oFabFilter.moveAbove (false);
		}
	}
	
	public void hideMyLocFab() {
		if (oFabMyloc != null) {
			oFabMyloc.moveDown ();
			oFabMyloc.setVisibility (View.GONE);
		}
		if (oFabFilter != null) {
			oFabFilter.moveDown ();
			oFabFilter.setVisibility (View.GONE);
		}
		
		// Hiding the location and filter buttons also hides the search card, and showMyLockFab
		// shows them all again.
		hideSearchView(true);
	}
	
	public void showMyLockFab() {
		if (oFabMyloc != null) {
			oFabMyloc.moveUp ();
			oFabMyloc.setVisibility (View.VISIBLE);
		}
		if (oFabFilter != null) {
			oFabFilter.moveUp ();
			oFabFilter.setVisibility (View.VISIBLE);
		}
		
		hideSearchView(false);
	}
	
	public void setupRoutesFabOnTheEdge(){
		if (oFabRoute != null){
			oFabRoute.setVisibility (View.VISIBLE);
			oFabRoute.moveToTheEdge ();
		}
		// Only one of the route and clear-routes buttons is on the edge at a time.
		if (oFabClearRoutes != null)	oFabClearRoutes.setVisibility (View.GONE);
	}
	
	public void setupClearRoutesFabOnTheEdge(){
		if (oFabClearRoutes != null){
			oFabClearRoutes.setVisibility (View.VISIBLE);
			oFabClearRoutes.moveToTheEdge ();
		}
	}
	
	
	
	public void hideRoutesFab(){
		if (oFabRoute != null) {
			oFabRoute.moveDown ();
			oFabRoute.setVisibility (View.GONE);
		}
	}
	
	public void hideClearRoutesFab(){
		if (oFabClearRoutes != null) {
			oFabClearRoutes.moveDown ();
			oFabClearRoutes.setVisibility (View.GONE);
		}
	}
	
	public void hideSearchView(Boolean b){
		if (b){
			mSearchView.setVisibility(View.GONE);
		}else{
			mSearchView.setVisibility(View.VISIBLE);
		}
	}
	
	public boolean checkGooglePlayOk (Activity oActivity)
	{
		int nErrorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(oActivity);
		Log.d("gplay services:"+nErrorCode);
		boolean bActive = nErrorCode == ConnectionResult.SUCCESS;
		// The error dialog is shown only for user-recoverable codes. Passing this as the cancel
		// listener makes a cancel finish the activity through onCancel.
		if (!bActive && GooglePlayServicesUtil.isUserRecoverableError (nErrorCode))
		{
			GooglePlayServicesUtil.showErrorDialogFragment (nErrorCode, this, 0, this); 
		}
		return bActive;	
	}

	@Override
	public void onCancel (DialogInterface dialog)
	{
		finish ();
	}
	
	/**
	 * Created in onCreate with the time_to_rate key and consulted by hideRoutes before the rating
	 * prompt appears.
	 */
	private DelayedStarter dStarter;
	
	private void showRateDialog(){
		final CreateRateDialog rateDialog=new CreateRateDialog();
	  
	  rateDialog.setClickListener(new CreateRateDialog.RateDialogListener() 
	  { 
		   @SuppressLint("CommitPrefEdits") @Override
		   public void onRateClick() {
			   // Rating is persisted under time_to_rate in rate_pref. A cancel only sets the
			   // in-memory session flag and writes nothing to preferences here.
			   SettingsCommon.bRateShown=true;
			   SharedPreferences sPref=getSharedPreferences("rate_pref", Context.MODE_PRIVATE);
			   SharedPreferences.Editor sPrefEdt=sPref.edit();
			   sPrefEdt.putBoolean("time_to_rate", SettingsCommon.bRateShown);
		       sPrefEdt.commit();
		   }
		   
		   @Override
		   public void onCancelClick() {
			   SettingsCommon.bTempRateShown=true;
		   }

	  });
	  rateDialog.show(getSupportFragmentManager(), "rate_me");
	}
}

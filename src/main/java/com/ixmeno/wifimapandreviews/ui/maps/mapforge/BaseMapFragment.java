/*
 * Hosts a mapsforge map view drawn from local and downloaded tiles. onViewCreated runs a fixed
 * order (preferences, broadcast receiver, map view, tile caches, then layers and controls), and
 * each step needs the one before. The layers are an optional world.map renderer, an online
 * download layer, one offline layer per loaded region and a location overlay. Region load and
 * remove broadcasts add or drop offline layers at runtime and keep the online layer's offline
 * bounding boxes in step. onPause saves the map model and pauses the online layer; onDestroyView
 * unregisters the receiver and destroys the view and every cache.
 */
package com.ixmeno.wifimapandreviews.ui.maps.mapforge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmeno.lib.exchange.common.CompatUtils;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.gui.PausableFragment;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.WifiApplication;
import com.ixmeno.wifimapandreviews.db.DbRegions;
import com.ixmeno.wifimapandreviews.model.Region;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.layers.MyLocationOverlay;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.common.PreferencesFacade;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

/**
 * Base class to create an offline map view.
 */
public abstract class BaseMapFragment extends PausableFragment {
	/**
	 * Holds the map model's saved state; built before the map view because createMapViews hands it
	 * to model.init.
	 */
	protected PreferencesFacade preferencesFacade;
	protected MapView mapView;
	/**
	 * The world and online caches are created in createTileCaches and destroyed in onDestroyView.
	 */
	private TileCache worldTileCache;
	private TileCache onlineTileCache;
	private BroadcastReceiver receiver;
	/**
	 * Maps a region id to its offline tile cache; filled lazily by getOfflineTileCache.
	 */
	private HashMap<String, TileCache> offlineTileCaches = new HashMap<>();
	private MyLocationOverlay locationLayer;
	static byte DEFAULT_MAP_SCALE = 17;
	/**
	 * Assigned in createLayers and null before that, hence the null checks in onPause and
	 * onResume.
	 */
	protected IxmenoOnlineLayer downloadLayer;

	/**
	 * Creates the tile cache(s) for the displayed map(s).
	 */
	protected void createTileCaches() {
		// Both caches take their tile size and overdraw factor from the map view, so they can only
		// be built after createMapViews.
		this.worldTileCache = AndroidUtil.createTileCache(this.getLifecycleActivity(), "mapcache_world",
				this.mapView.getModel().displayModel.getTileSize(), 1f, this.mapView.getModel().frameBufferModel.getOverdrawFactor());
		this.onlineTileCache = AndroidUtil.createTileCache(this.getLifecycleActivity(), "mapcache_online",
				this.mapView.getModel().displayModel.getTileSize(), 1f, this.mapView.getModel().frameBufferModel.getOverdrawFactor());
	}

	/**
	 * One cache per region, created on first request and reused. Its name includes the region id
	 * so regions never share tiles. All of them are destroyed in onDestroyView.
	 */
	private TileCache getOfflineTileCache(String regionId) {
		TileCache cache = offlineTileCaches.get(regionId);
		if (cache == null) {
			cache = AndroidUtil.createTileCache(this.getLifecycleActivity(), "mapcache_offline_" + regionId,
					this.mapView.getModel().displayModel.getTileSize(), 1f, this.mapView.getModel().frameBufferModel.getOverdrawFactor());
			offlineTileCaches.put(regionId, cache);
		}
		return cache;
	}

	/**
	 * @param view
	 *         optional view, if null {@link #getView()} will be used instead.
	 * @return the MapView found in the view.
	 */
	protected MapView getMapView(View view) {
		if (view == null) {
			view = getView();
		}
		return view.findViewById(getMapViewId());
	}

	/**
	 * @return id of the MapView.
	 */
	protected abstract int getMapViewId();

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Preferences come first because createMapViews feeds them to the model; createTileCaches
		// needs the map view for its tile size, and createLayers needs the caches.
		createSharedPreferences();

		registerReceivers();

		createMapViews(view);
		createTileCaches();
		checkPermissionsAndCreateLayersAndControls();
	}

	@Override
	public void onDestroyView() {
		// Unregistering first stops region broadcasts from touching the layers of a map view that
		// is being torn down.
		unregisterReceivers();

		// The map view and its tile caches are made again with each view. The map view is
		// destroyed before the tile caches it draws from. The offline cache map is emptied so no
		// destroyed cache stays reachable.
		this.mapView.destroyAll();
		AndroidGraphicFactory.clearResourceMemoryCache();
		this.onlineTileCache.destroy();
		for (String key : this.offlineTileCaches.keySet()) {
			TileCache cache = this.offlineTileCaches.get(key);
			if (cache != null) {
				cache.destroy();
			}
		}
		this.offlineTileCaches.clear();
		this.worldTileCache.destroy();
		super.onDestroyView();
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixmeno.regions.item_remove");
		filter.addAction("com.ixmeno.regions.item_load.finish");

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The region is looked up before the action is checked; both actions carry its id
				// as "region_id".
				String id = intent.getStringExtra("region_id");
				Region region = DbRegions.getInstance(WifiApplication.getContext()).getItemById(id);
				Log.d("action: " + action);

				if (action == null) {
					return;
				}
				switch (action) {
					case "com.ixmeno.regions.item_load.finish":
						// getLayer can return null, and then nothing is added and no bounding box
						// is registered.
						IxmenoOfflineLayer layer = IxmenoOfflineLayer.getLayer(region, getOfflineTileCache(id),
								mapView.getModel().mapViewPosition);
						if (layer != null) {
							// Index 1 puts the layer right after the first layer in the list: the
							// world renderer when world.map exists, otherwise the online layer.
							mapView.getLayerManager().getLayers().add(1, layer);
							mapView.getLayerManager().redrawLayers();
							// The region's bounding box is registered with the online layer, as
							// createLayers does for regions loaded at start-up.
							downloadLayer.addOfflineBoundingBox(region.getBoundingBox());
						}
						break;
					case "com.ixmeno.regions.item_remove":
						for (Layer tmpLayer : mapView.getLayerManager().getLayers()) {
							// Only the first offline layer with a matching regionId is removed,
							// and the break ends the loop once the layer list has changed. The
							// region's tile cache stays in offlineTileCaches until onDestroyView.
							if (tmpLayer instanceof IxmenoOfflineLayer && TextUtils.equals(id, ((IxmenoOfflineLayer) tmpLayer).regionId)) {
								downloadLayer.removeOfflineBoundingBox(region.getBoundingBox());
								mapView.getLayerManager().getLayers().remove(tmpLayer, true);
								break;
							}
						}
						break;
				}
			}
		};
		// Registered with the local broadcast manager, so only broadcasts sent inside the app
		// reach it; each new view registers a fresh receiver.
		LocalBroadcastManager.getInstance(WifiApplication.getContext()).registerReceiver(receiver, filter);
	}

	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(WifiApplication.getContext()).unregisterReceiver(receiver);
	}

	/**
	 * Initializes all views.
	 *
	 * @param view
	 *         optional view, if null {@link #getView()} will be used instead.
	 */
	protected void createMapViews(View view) {
		this.mapView = getMapView(view);
		// Restores the map position and zoom that onPause saved into these preferences.
		this.mapView.getModel().init(this.preferencesFacade);
		this.mapView.setClickable(true);
		this.mapView.getMapScaleBar().setVisible(true);
		this.mapView.setBuiltInZoomControls(hasZoomControls());
		this.mapView.getMapZoomControls().setAutoHide(isZoomControlsAutoHide());
		this.mapView.getMapZoomControls().setZoomLevelMin(getZoomLevelMin());
		this.mapView.getMapZoomControls().setZoomLevelMax(getZoomLevelMax());
		// The zoom limits go to the map view as well as to the controls, so they hold whether or
		// not the controls are shown.
		this.mapView.setZoomLevelMax(this.getZoomLevelMax());
		this.mapView.setZoomLevelMin(this.getZoomLevelMin());
	}

	/**
	 * @return a persistable ID for this map view.
	 */
	protected String getPersistableId() {
		// The simple class name gives each subclass its own preferences file, so their saved map
		// positions stay separate.
		return this.getClass().getSimpleName();
	}

	protected void createSharedPreferences() {
		// Mode 0 is Context.MODE_PRIVATE.
		this.preferencesFacade = new AndroidPreferences(getLifecycleActivity().getSharedPreferences(this.getPersistableId(), 0));
	}

	/**
	 * Creates the layers for the map views.
	 */
	protected void createLayers() {
		// world.map is read from the app's external files under "maps"; if it is missing or fails
		// to open, the map goes on without that layer.
		File worldMapFile = new File(getContext().getExternalFilesDir("/maps"), "world.map");

		if (worldMapFile.exists()) {
			Log.e("ADDED WORLD MAP");
			try {
				MapFile mapFile = new MapFile(worldMapFile);
				TileRendererLayer tileRendererLayer = AndroidUtil.createTileRendererLayer(this.worldTileCache,
						this.mapView.getModel().mapViewPosition, mapFile, InternalRenderTheme.OSMARENDER, false, true, false);
				// Added first, so it sits at index 0 of the layer list.
				this.mapView.getLayerManager().getLayers().add(tileRendererLayer);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e("SKIPPED WORLD MAP");
		}

		downloadLayer = new IxmenoOnlineLayer(this.onlineTileCache, this.mapView.getModel().mapViewPosition);
		this.mapView.addLayer(downloadLayer);

		// Each region already downloaded gets an offline layer after the online one, and its
		// bounding box is registered with the online layer.
		List<Region> regions = DbRegions.getInstance(getContext()).getLoadedRegions();
		for (Region region : regions) {
			IxmenoOfflineLayer layer = IxmenoOfflineLayer.getLayer(region, this.getOfflineTileCache(region.getId()),
					this.mapView.getModel().mapViewPosition);
			if (layer != null) {
				this.mapView.getLayerManager().getLayers().add(layer);
				downloadLayer.addOfflineBoundingBox(layer.getBoundingBox());
			}
		}

		Drawable myLocation = CompatUtils.getDrawable(R.drawable.ic_mylocation);
		Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(myLocation);
		// The marker and circle start with no position; onGotMyLocation places them.
		Marker marker = new Marker(null, bitmap, 0, 0);

		Paint circleFill = AndroidGraphicFactory.INSTANCE.createPaint();
		// In #AARRGGBB form the fill is translucent, while the six-digit stroke color is opaque.
		circleFill.setColor(Color.parseColor("#8062ceff"));
		circleFill.setStyle(Style.FILL);

		Paint circleStroke = AndroidGraphicFactory.INSTANCE.createPaint();
		circleStroke.setColor(Color.parseColor("#00ceff"));
		circleStroke.setStrokeWidth(3);
		circleStroke.setStyle(Style.STROKE);

		Circle circle = new Circle(null, 10, circleFill, circleStroke);
		locationLayer = new MyLocationOverlay(marker, circle);
		mapView.addLayer(locationLayer);
	}

	/**
	 * Creates the layers and controls.
	 */
	protected void checkPermissionsAndCreateLayersAndControls() {
		createLayers();
		createControls();
	}

	@Override
	public void onPause() {
		// Writes the map model state into the preferences so that createMapViews can restore it
		// next time.
		this.mapView.getModel().save(this.preferencesFacade);
		this.preferencesFacade.save();
		if (downloadLayer != null) {
			downloadLayer.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (downloadLayer != null) {
			downloadLayer.onResume();
		}
	}

	/**
	 * @return true if hide/show map zoom controls automatically. only if hasZoomControls() returns true
	 */
	protected boolean isZoomControlsAutoHide() {
		return true;
	}

	/**
	 * @return true if the map has the zoom controls.
	 */
	protected boolean hasZoomControls() {
		return false;
	}

	/**
	 * Default zoom range is 3 to 18; subclasses may override these limits and the zoom-control
	 * flags above.
	 */
	protected byte getZoomLevelMax() {
		return 18;
	}

	protected byte getZoomLevelMin() {
		return 3;
	}

	public void onGotMyLocation(Location oLoc) {
		// Fixes that arrive before createLayers has built the overlay are dropped; only the
		// overlay moves, never the map view.
		if (oLoc != null && this.locationLayer != null) {
			locationLayer.setPosition(oLoc.getLatitude(), oLoc.getLongitude(), oLoc.getAccuracy());
		}
	}

	/**
	 * Hook for subclasses, called right after createLayers; empty here.
	 */
	protected void createControls() {
	}
}

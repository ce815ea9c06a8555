/*
 * Fragment that shows the mapsforge map view, places Wi-Fi point markers and a single search pin
 * on it, and moves or zooms the view on request. User pans and zooms, as well as the programmatic
 * moves here, end in onChangeMap. That method either steps the zoom back below the allowed maximum
 * or tells the parent holder that the view changed. Markers are OsmMarker layers tagged with their
 * square id, so whole squares, or every square not belonging to the current zoom, can be removed
 * later. Most public methods do nothing, or return false or null, until mapView exists.
 */
package com.ixmeno.wifimapandreviews.ui.maps.mapforge;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.model.Point;
import com.ixmeno.wifimapandreviews.model.Square;
import com.ixmeno.wifimapandreviews.ui.maps.IMapHolder;
import com.ixmeno.wifimapandreviews.utils.ui.MapBitmapFactory;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.GroupLayer;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.view.InputListener;

/**
 * Класс-обёртка для просмотра OSM-карт
 */
public class MapForgeFragment extends BaseMapFragment {

	/**
	 * Holds the current search pin; it is replaced on each addSearchMarker and emptied by
	 * removeSearchMarker.
	 */
	private GroupLayer searchLayer;
	private MapBitmapFactory oMapBitmapFactory;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The bitmap factory is fetched here, before the view exists, so the marker methods can
		// use it.
		oMapBitmapFactory = MapBitmapFactory.getInstance(getResources());
		return inflater.inflate(R.layout.fragment_map_osm, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Both panning and zooming by the user funnel into onChangeMap.
		mapView.addInputListener(new InputListener() {
			@Override
			public void onMoveEvent() {
				onChangeMap();
			}

			@Override
			public void onZoomEvent() {
				onChangeMap();
			}
		});
		// the map is usable once its view exists: the holder shows the zoom buttons, as for the Google map
		if (getParentFragment() instanceof IMapHolder)
			((IMapHolder) getParentFragment()).onMapReady();
	}

	public void scaleMapPlus() {
		if (mapView == null) return;
		// A zero pixel offset keeps the center while the zoom rises one level; onChangeMap then
		// applies the maximum and notifies the holder.
		mapView.getModel().mapViewPosition.moveCenterAndZoom(0, 0, (byte) 1);
		onChangeMap();
	}

	public void scaleMapMinus() {
		if (mapView == null) return;
		mapView.getModel().mapViewPosition.moveCenterAndZoom(0, 0, (byte) -1);
		onChangeMap();
	}

	public void addSearchMarker(double fLat, double fLon) {
		if (mapView == null) return;
		// Only one search pin exists at a time: the previous group is emptied and detached before
		// a new one is built.
		if (searchLayer != null) {
			searchLayer.layers.clear();
			mapView.getLayerManager().getLayers().remove(searchLayer);
		}
		searchLayer = new GroupLayer();
		Drawable dr;
		// Context.getDrawable(int) exists from API 21; older devices use the resources call.
		if (Build.VERSION.SDK_INT >= 21) {
			dr = getLifecycleActivity().getDrawable(R.drawable.pin_findlocation);
		} else {
			dr = getResources().getDrawable(R.drawable.pin_findlocation);
		}
		Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(dr);
		// A vertical offset of minus half the height lifts the pin so its bottom edge sits on the
		// coordinate, e.g. a 48-pixel bitmap is shifted up 24 pixels.
		Marker marker = new Marker(new LatLong(fLat, fLon), bitmap, 0, -bitmap.getHeight() / 2);
		searchLayer.layers.add(marker);
		mapView.getLayerManager().getLayers().add(searchLayer);
		mapView.getLayerManager().redrawLayers();
	}

	public boolean moveToLocation(double lat, double lon, boolean bAnimated) {
		return moveToLocation(lat, lon, DEFAULT_MAP_SCALE, bAnimated);
	}

	public boolean moveToLocation(double fLat, double fLon, byte nZoom, boolean bAnimated) {
		if (mapView == null) return false;
		// The position jumps straight to the given center and zoom, animated only when asked.
		mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(fLat, fLon), nZoom), bAnimated);
		onChangeMap();
		return true;
	}

	public boolean moveToBoundingBox(BoundingBox bbox) {
		if (mapView == null) return false;
		LatLong p = bbox.getCenterPoint();
		// The view is first centered on the box at its current zoom, so the containment tests
		// below compare boxes with a shared center.
		mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(p, (byte) getMapZoom()));
		// If the view fits inside the box, zoom out until it no longer does, then go back in one
		// level. If the box fits inside the view, zoom in until it overflows or the zoom stops
		// changing, then go back out one level if it overflowed so the whole box stays visible.
		if (bboxContains(bbox, mapView.getBoundingBox())) {
			// Example: if the view fits inside the box at zooms 14 and 13 but not at 12, the loop
			// ends at 12 and scaleMapPlus returns to 13.
			do {
				scaleMapMinus();
			} while (bboxContains(bbox, mapView.getBoundingBox()));
			scaleMapPlus();
		} else if (bboxContains(mapView.getBoundingBox(), bbox)) {
			// Comparing zooms stops the loop at the highest reachable level, where a further
			// zoom-in no longer changes the level.
			int nPrevZoom;
			do {
				nPrevZoom = getMapZoom();
				scaleMapPlus();
			} while (getMapZoom() != nPrevZoom && bboxContains(mapView.getBoundingBox(), bbox));
			if (getMapZoom() != nPrevZoom) scaleMapMinus();
		}
		onChangeMap();
		return true;
	}

	/** mapsforge's BoundingBox has no contains(BoundingBox): the two opposite corners of inner are tested. */
	private static boolean bboxContains(BoundingBox outer, BoundingBox inner) {
		// Boundaries count as inside, so two equal boxes contain each other.
		return outer.contains(inner.maxLatitude, inner.minLongitude) && outer.contains(inner.minLatitude, inner.maxLongitude);
	}

	public void removeSearchMarker() {
		if (mapView == null) return;
		if (searchLayer != null) {
			searchLayer.layers.clear();
			mapView.getLayerManager().getLayers().remove(searchLayer);
		}
	}

	public double[] getBounds() {
		if (mapView == null) return null;
		BoundingBox bbox = mapView.getBoundingBox();
		// The order is max longitude, max latitude, min longitude, min latitude: east, north,
		// west, south.
		return new double[] {bbox.maxLongitude, bbox.maxLatitude, bbox.minLongitude, bbox.minLatitude};
	}

	public int getMapZoom() {
		// -1 signals that no view exists yet.
		if (mapView == null) return -1;
		return mapView.getModel().mapViewPosition.getZoomLevel();
	}

	public void addPointsToMap(Square oSquare) {
		Log.e("SQ: add " + oSquare.sId);
		if (mapView == null) return;
		// Markers are built and added inside the runOnUiThread callback; each point has its own
		// try, so one failing point does not stop the rest.
		runOnUiThread(() -> {
			for (String key : oSquare.oPointsList) {
				try {
					// Keys in oPointsList with no entry in oPoints are skipped.
					final Point p = oSquare.oPoints.get(key);
					if (p != null) {
						Marker oglM;
						// Bulk points show a count image and zoom in one level at the tapped
						// position; other points show a network image and open their details
						// through the parent holder.
						if (p.eType == Point.EPointType.PT_BULK) {
							Bitmap bitmap = new AndroidBitmap(oMapBitmapFactory.getBulkImage(p.nCount));
							// fY is passed as latitude and fX as longitude.
							oglM = new OsmMarker(oSquare.sId, key, new LatLong(p.fY, p.fX), bitmap, 0, -bitmap.getHeight() / 2) {
								@Override
								public boolean onTap(LatLong geoPoint, org.mapsforge.core.model.Point viewPosition, org.mapsforge.core.model.Point tapPoint) {
									if (contains(viewPosition, tapPoint)) {
										moveToLocation(geoPoint.latitude, geoPoint.longitude, (byte)(mapView.getModel().mapViewPosition.getZoomLevel() + 1), true);
										return true;
									} else {
										return false;
									}
								}
							};
						} else {
							Bitmap bitmap = new AndroidBitmap(oMapBitmapFactory.getNetworkImage(p, false));
							oglM = new OsmMarker(oSquare.sId, key, new LatLong(p.fY, p.fX), bitmap, 0, -bitmap.getHeight() / 2) {
								@Override
								public boolean onTap(LatLong geoPoint, org.mapsforge.core.model.Point viewPosition, org.mapsforge.core.model.Point tapPoint) {
									if (contains(viewPosition, tapPoint)) {
										((IMapHolder)getParentFragment()).openPointInfo(p, getMapZoom());
										return true;
									} else {
										return false;
									}
								}
							};
						}
						mapView.getLayerManager().getLayers().add(oglM);
						oglM.requestRedraw();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void removeFromMap(Square oSquare) {
		Log.e("SQ: remove " + oSquare.sId);
		if (mapView == null) return;
		// A marker matches when its square id equals the square's; each removal and the final
		// redraw go through runOnUiThread, with the redraw requested after the removals.
		for (final Layer layer : mapView.getLayerManager().getLayers()) {
			if ((layer instanceof OsmMarker) && TextUtils.equals(((OsmMarker)layer).getSquareId(), oSquare.sId)) {
				runOnUiThread(() -> mapView.getLayerManager().getLayers().remove(layer));
			}
		}
		runOnUiThread(() -> mapView.getLayerManager().redrawLayers());
	}

	public void removeAllMarkersNonCurrentLayer(int currentZoom) {
		// A square id starting with the zoom and a colon counts as current: for zoom 12 the prefix
		// is "12:", so a square "11:..." is removed while "12:..." stays.
		String currentLayerStartKey = currentZoom + ":";
		Log.e("REMOVE LAYERS " + currentLayerStartKey);
		for (final Layer layer : mapView.getLayerManager().getLayers()) {
			if ((layer instanceof OsmMarker) && !((OsmMarker) layer).getSquareId().startsWith(currentLayerStartKey)) {
				runOnUiThread(() -> mapView.getLayerManager().getLayers().remove(layer));
			}
		}
		runOnUiThread(() -> mapView.getLayerManager().redrawLayers());
	}

	@Override
	protected int getMapViewId() {
		return R.id.map_osm;
	}

	public void onChangeMap() {
		// Above the allowed maximum the view steps out one level, and the holder is not notified
		// on that call.
		if (mapView.getModel().mapViewPosition.getZoomLevel() > getZoomLevelMax()) {
			mapView.getModel().mapViewPosition.zoom((byte) -1);
		} else {
			((IMapHolder)getParentFragment()).onMapViewChanged();
		}
	}

	/**
	 * This single-point variant tags the marker with the point's own square id and key, so
	 * removeFromMap can find it; it has no tap override.
	 */
	public boolean addMarker(Point oPoint) {
		if (mapView == null) return false;
		Bitmap bitmap = new AndroidBitmap(oMapBitmapFactory.getNetworkImage(oPoint, false));
		Marker marker = new OsmMarker(oPoint.squareId, oPoint.getKey(), new LatLong(oPoint.fY, oPoint.fX), bitmap, 0, -bitmap.getHeight() / 2);
		mapView.addLayer(marker);
		marker.requestRedraw();
		return true;
	}
}

/*
 * Marker that also stores the id of the square it was loaded for and its point's key. The map
 * fragment reads the square id to remove markers by square or by zoom prefix.
 */
package com.ixmeno.wifimapandreviews.ui.maps.mapforge;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;

/** расширение стандартного маркера для привязки к точке */
class OsmMarker extends Marker {
	private final String squareId;
	private final String pKey;

	public OsmMarker(String squareId, String pKey, LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
		super(latLong, bitmap, horizontalOffset, verticalOffset);
		this.squareId = squareId;
		this.pKey = pKey;
	}

	public String getSquareId() {
		return squareId;
	}

	public String getPointKey() {
		return pKey;
	}
}

/*
 * Callbacks a map fragment uses to get points near a position or by location id, to open point
 * details, and to report readiness and view changes.
 */
package com.ixmeno.wifimapandreviews.ui.maps;

import com.google.android.gms.maps.model.LatLng;
import com.ixmeno.wifimapandreviews.model.Point;

import java.util.List;

public interface IMapHolder {

    List<Point> getPointFromPosition(LatLng oPoint);

    Point getPointFromMap(String sLocationId);

    void openPointInfo(Point oPoint, int nPosition);

    void onMapReady();
    void onMapViewChanged();
}

// Stand-in for Google Play services maps' GoogleMapOptions (the Play services host app is not available here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    CameraPosition camera;
    int mapType = GoogleMap.MAP_TYPE_NORMAL;
    boolean zoomControlsEnabled = true;

    public GoogleMapOptions camera(CameraPosition camera) { this.camera = camera; return this; }
    public GoogleMapOptions mapType(int mapType) { this.mapType = mapType; return this; }
    public GoogleMapOptions zoomControlsEnabled(boolean enabled) { this.zoomControlsEnabled = enabled; return this; }
}

// Stand-in for Google Play services maps' OnMapReadyCallback (the Play services host app is not available here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

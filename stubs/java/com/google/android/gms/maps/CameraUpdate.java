// Stand-in for Google Play services maps' CameraUpdate (the Play services host app is not available here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A change of the camera, made by CameraUpdateFactory and applied by GoogleMap. */
public final class CameraUpdate {
    interface Change {
        CameraPosition apply(CameraPosition current);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}

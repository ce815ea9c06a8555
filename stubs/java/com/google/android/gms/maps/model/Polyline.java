// Stand-in for Google Play services maps' Polyline (the Play services host app is not available here).
package com.google.android.gms.maps.model;

import java.util.List;

/** A line on a GoogleMap; remove() takes it off that map. */
public final class Polyline {
    /** Implemented by the GoogleMap that owns the line. */
    public interface Owner {
        void removePolyline(Polyline polyline);
    }

    private final Owner owner;
    private final PolylineOptions options;

    public Polyline(Owner owner, PolylineOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public List<LatLng> getPoints() { return options.getPoints(); }
    public int getColor() { return options.getColor(); }
    public float getWidth() { return options.getWidth(); }

    public void remove() {
        owner.removePolyline(this);
    }
}

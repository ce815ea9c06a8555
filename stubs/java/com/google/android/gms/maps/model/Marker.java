// Stand-in for Google Play services maps' Marker (the Play services host app is not available here).
package com.google.android.gms.maps.model;

/** A marker on a GoogleMap; remove() takes it off that map. */
public final class Marker {
    /** Implemented by the GoogleMap that owns the marker. */
    public interface Owner {
        void removeMarker(Marker marker);
    }

    private final Owner owner;
    private final MarkerOptions options;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public LatLng getPosition() { return options.getPosition(); }
    public String getSnippet() { return options.getSnippet(); }
    public String getTitle() { return options.getTitle(); }
    public BitmapDescriptor getIcon() { return options.getIcon(); }
    public float getAnchorU() { return options.getAnchorU(); }
    public float getAnchorV() { return options.getAnchorV(); }

    public void remove() {
        owner.removeMarker(this);
    }
}

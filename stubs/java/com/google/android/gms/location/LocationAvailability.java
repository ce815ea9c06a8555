// Stand-in for Google Play services location's LocationAvailability (the Play services host app is not available here).
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() { return available; }
}

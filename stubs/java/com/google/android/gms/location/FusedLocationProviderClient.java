// Stand-in for Google Play services location's FusedLocationProviderClient (the Play services host app is not
// available here). It hands on to the device's android.location.LocationManager: the last location is the
// newest last-known fix of its providers, and updates are its providers' updates.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    /** The listeners registered for each callback; kept across clients, as the host app keeps them. */
    private static final Map<LocationCallback, LocationListener> LISTENERS = Collections.synchronizedMap(new IdentityHashMap<>());

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            LocationManager lm = manager();
            Location best = null;
            for (String provider : lm.getAllProviders()) {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime()))
                    best = loc;
            }
            source.setResult(best);
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(true));
            }

            @Override
            public void onProviderDisabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(isAnyProviderEnabled()));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        try {
            LocationManager lm = manager();
            for (String provider : lm.getAllProviders())
                lm.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener, looper != null ? looper : Looper.getMainLooper());
            LISTENERS.put(callback, listener);
            source.setResult(null);
        } catch (SecurityException e) {
            manager().removeUpdates(listener);
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        LocationListener listener = LISTENERS.remove(callback);
        if (listener != null)
            manager().removeUpdates(listener);
        source.setResult(null);
        return source.getTask();
    }

    private boolean isAnyProviderEnabled() {
        LocationManager lm = manager();
        for (String provider : lm.getAllProviders())
            if (lm.isProviderEnabled(provider))
                return true;
        return false;
    }
}

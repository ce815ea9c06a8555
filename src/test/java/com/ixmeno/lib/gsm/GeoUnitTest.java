package com.ixmeno.lib.gsm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import com.ixmeno.wifi.LocalServerRule;

@RunWith(RobolectricTestRunner.class)
public class GeoUnitTest {

    /** the application starts with every server call on the local server */
    @ClassRule
    public static LocalServerRule server = new LocalServerRule();

    private static Location fix(double lat, long time) {
        Location l = new Location(LocationManager.PASSIVE_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(30.0);
        l.setTime(time);
        return l;
    }

    /** passes on fresh passive fixes, drops ones older than a minute, stops after destroy */
    @Test
    public void passesFreshFixesOn() {
        Context ctx = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, true);
        final List<Location> got = new ArrayList<>();
        GeoUnit unit = new GeoUnit(ctx);
        unit.setOnUpdateLocationListener(new GeoUnit.OnUpdateLocationListener() {
            @Override
            public void onUpdateLocation(Location location) {
                got.add(location);
            }
        });

        shadowOf(lm).simulateLocation(fix(50.0, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lm).simulateLocation(fix(51.0, System.currentTimeMillis() - 2 * 60 * 1000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(50.0, got.get(0).getLatitude(), 0);

        unit.destroy();
        shadowOf(lm).simulateLocation(fix(52.0, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
    }
}

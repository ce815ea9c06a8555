package com.ixmeno.wifi.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.ixmeno.lib.exchange.map.Buratino;
import com.ixmeno.wifi.db.DbGeoCache;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import com.ixmeno.wifi.LocalServerRule;

@RunWith(RobolectricTestRunner.class)
public class GeoManagerTest {

    /** the application starts with every server call on the local server */
    @ClassRule
    public static LocalServerRule server = new LocalServerRule();

    @After
    public void closeDb() {
        DbGeoCache.destroy();
    }

    private static int markers(MapView map) {
        int n = 0;
        for (Overlay o : map.getOverlays()) if (o instanceof Marker) n++;
        return n;
    }

    /** the spots of the visible squares come from the shipped spots database (asset spots.sqlite) onto the map, and leave with their square */
    @Test
    public void visibleSquaresPutTheirSpotsOnTheMap() {
        Context ctx = RuntimeEnvironment.getApplication();
        // the squares (zoom 9) of the shipped spots, as the map computes them: three in Paris, one in Lyon
        String paris = "9:" + Buratino.getSquareX(2.2945, 9) + ":" + Buratino.getSquareY(48.8582, 9);
        String lyon = "9:" + Buratino.getSquareX(4.8357, 9) + ":" + Buratino.getSquareY(45.7640, 9);

        final MapView map = new MapView(ctx);
        final int[] finished = {0};
        GeoManager gm = new GeoManager(ctx, new GeoManager.OnMapGetCallback() {
            @Override public void onStartLoading() {}
            @Override public MapView onMapGet() { return map; }
            @Override public void onFinishLoading() { finished[0]++; }
        });

        gm.processNewPosition(new HashSet<>(Arrays.asList(paris, "9:99:99")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished[0]);
        assertEquals(3, markers(map));
        boolean withPass = false;
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Marker && ((Marker) o).getSnippet().contains("Cafe_Trocadero_Guest")) {
                withPass = ((Marker) o).getSnippet().contains("<b>pass</b>: croissant42");
                assertEquals(48.8582, ((Marker) o).getPosition().getLatitude(), 1e-9);
            }
        }
        assertTrue(withPass);

        gm.processNewPosition(new HashSet<>(Arrays.asList(lyon)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, markers(map));
    }
}

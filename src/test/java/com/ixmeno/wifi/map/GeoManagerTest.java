package com.ixmeno.wifi.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.ixmeno.wifi.db.DbGeoCache;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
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

    private static void spot(SQLiteDatabase db, int id, String ssid, double x, double y, String pass, String square9) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("ssid", ssid);
        v.put("bssid", "00:11:22:33:44:0" + id);
        v.put("x", x);
        v.put("y", y);
        v.put("pass", pass);
        v.put("square_9", square9);
        db.insert("WIFI_SPOTS", null, v);
    }

    private static int markers(MapView map) {
        int n = 0;
        for (Overlay o : map.getOverlays()) if (o instanceof Marker) n++;
        return n;
    }

    /** the spots of the visible squares come from the spots database onto the map, and leave with their square */
    @Test
    public void visibleSquaresPutTheirSpotsOnTheMap() {
        Context ctx = RuntimeEnvironment.getApplication();
        // the prebuilt spots database (no asset here): the table DbGeoCache reads
        File file = new File(ctx.getDataDir() + "/databases/wifi_spots.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table WIFI_SPOTS (id integer, ssid text, bssid text, x real, y real, pass text, square_9 text, square_11 text, square_14 text, square_17 text)");
        spot(db, 1, "Cafe", 30.31, 59.93, "secret", "9:10:20");
        spot(db, 2, "Library", 30.32, 59.94, "", "9:10:20");
        spot(db, 3, "Station", 31.00, 60.00, null, "9:11:20");
        db.close();

        final MapView map = new MapView(ctx);
        final int[] finished = {0};
        GeoManager gm = new GeoManager(ctx, new GeoManager.OnMapGetCallback() {
            @Override public void onStartLoading() {}
            @Override public MapView onMapGet() { return map; }
            @Override public void onFinishLoading() { finished[0]++; }
        });

        gm.processNewPosition(new HashSet<>(Arrays.asList("9:10:20", "9:99:99")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished[0]);
        assertEquals(2, markers(map));
        boolean withPass = false;
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Marker && ((Marker) o).getSnippet().contains("Cafe")) {
                withPass = ((Marker) o).getSnippet().contains("<b>pass</b>: secret");
                assertEquals(59.93, ((Marker) o).getPosition().getLatitude(), 1e-9);
            }
        }
        assertTrue(withPass);

        gm.processNewPosition(new HashSet<>(Arrays.asList("9:11:20")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, markers(map));
    }
}

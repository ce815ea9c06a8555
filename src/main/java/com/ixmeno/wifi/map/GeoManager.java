/*
 * Keeps the map's Wi-Fi markers in step with the set of visible tile keys. processNewPosition
 * compares the new set with the previous one and reads each newly visible tile's points from
 * DbGeoCache on the calling thread. It then posts a task to the main looper that removes the
 * markers of tiles that left view and adds markers for the loaded ones. The host supplies the
 * MapView and is told when loading starts and finishes through OnMapGetCallback, and loaded tiles
 * are tracked in oSquaresModeAll so their markers can be found again for removal.
 */
package com.ixmeno.wifi.map;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;

import com.ixmeno.wifi.db.DbGeoCache;

import java.util.HashMap;
import java.util.HashSet;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class GeoManager {
    private static final String TAG = "GeoManager";

    // Network map: <squaredId, points>
    private final HashMap<String, Square> oSquaresModeAll = new HashMap<>();

    private Context oActivity;
    private final IconManager mIconManager;
    private final OnMapGetCallback onMapGetCallback;

    /**
     * Tile keys from the last call; each call replaces it with the caller's set itself, not a
     * copy.
     */
    private HashSet<String> oVisibles = new HashSet<>();

    public GeoManager(Context oActivity, OnMapGetCallback onMapGetCallback) {
        this.oActivity = oActivity;
        this.mIconManager = new IconManager(oActivity.getResources());

        this.onMapGetCallback = onMapGetCallback;
    }

    /**
     * The lock serialises position updates so two diffs are not computed against the same old set
     * at once; the database reads run here, so a caller on the main thread waits for them.
     */
    synchronized public void processNewPosition(HashSet<String> hVisibles) {
        HashSet<String> toRemove = new HashSet<>();
        HashSet<String> toAdd = new HashSet<>();

        for (String hash : oVisibles) {
            if (!hVisibles.contains(hash)) {
                toRemove.add(hash);
            }
        }
        for (String hash : hVisibles) {
            if (!oVisibles.contains(hash)) {
                toAdd.add(hash);
            }
        }

        printHashSet("GEO_MANAGER: old visibles", oVisibles);
        onMapGetCallback.onStartLoading();

        // load the newly visible squares from the database
        int cap = toAdd.size();
        HashSet<Square> squaresFromDatabase = new HashSet<>(cap);
        // A key whose read returns null is still stored in oVisibles below, so it is not requested
        // again until it leaves view and comes back.
        for (String squareKey: toAdd) {
            Square oSquare = getSquareFromDb(squareKey);
            if (oSquare == null) {
                continue;
            }
            squaresFromDatabase.add(oSquare);
        }

        oVisibles = hVisibles;
        // Markers and oSquaresModeAll are changed only inside this posted task, on the main
        // thread, after all reads are done; onFinishLoading runs once both loops have finished.
        new Handler(oActivity.getMainLooper()).post(() -> {
            MapView oMap_ = this.onMapGetCallback.onMapGet();
            for (String key : toRemove) {
                Square oRemovingSquare = oSquaresModeAll.get(key);
                // Keys that never loaded a square have no markers to remove.
                if (oRemovingSquare == null) {
                    continue;
                }
                removeSquareFromMap(oMap_, oRemovingSquare);
                oSquaresModeAll.remove(key);
            }
            for (Square square : squaresFromDatabase) {
                addSquareToMap(oMap_, square);
                oSquaresModeAll.put(square.sId, square);
            }
            this.onMapGetCallback.onFinishLoading();
        });

        printHashSet("GEO_MANAGER: visibles", oVisibles);
        printHashSet("GEO_MANAGER: remove from map", toRemove);
        printHashSet("GEO_MANAGER: requested", toAdd);
    }

    public void printHashSet(String sTitle, HashSet<String> oSet) {
        String sSet = new String();
        for (String oElem : oSet) {
            sSet += oElem + ", ";
        }

        Log.d(TAG, sTitle + ": " + sSet);
    }

    private void addSquareToMap(MapView oMap, Square oSquare) {
        Marker oMapMarkerNetwork = null;
        // One marker per point, centred on its coordinates; x is passed as longitude and y as
        // latitude.
        for (Point point : oSquare.oPoints.values()) {
            BitmapDrawable icon = mIconManager.getIcon(point.accessType, point.spotType);

            oMapMarkerNetwork = new Marker(oMap);
            oMapMarkerNetwork.setPosition(new GeoPoint(point.y, point.x));
            oMapMarkerNetwork.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            oMapMarkerNetwork.setIcon(icon);

            // The snippet is HTML: the SSID in bold, plus a password line only when pass is
            // non-empty.
            String sSnippet = String.format("<b>%s</b>", point.ssid);
            if (point.pass != null && !point.pass.isEmpty()) {
                sSnippet += String.format("<br><b>pass</b>: %s", point.pass);
            }
            oMapMarkerNetwork.setSnippet(sSnippet);
            // The marker is kept on the point so removeSquareFromMap can take the same overlay off
            // later.
            point.marker = oMapMarkerNetwork;

            oMap.getOverlays().add(oMapMarkerNetwork);
        }
    }

    private void removeSquareFromMap(MapView oMap, Square oSquare) {
        for (Point point : oSquare.oPoints.values()) {
            // Points that never got a marker are skipped.
            if (point.marker == null) {
                continue;
            }
            oMap.getOverlays().remove(point.marker);
        }
    }

    private Square getSquareFromDb(String squareKey) {
        try {
            DbGeoCache oDbGeoCache = DbGeoCache.getInstance(oActivity);
            Cursor cursor = oDbGeoCache.getReadCursor(squareKey);
            // An empty result returns null here; a null cursor makes this call throw, and the
            // outer catch also turns that into null.
            if (!cursor.moveToFirst()) {
                cursor.close();
                Log.d(TAG, "Didn't find anything. Requesting from server.");
                return null;
            }

            Square oSquare = new Square(squareKey);
            // Column indexes are looked up once by name and reused for every row.
            int idIdx = cursor.getColumnIndex("id");
            int ssidIdx = cursor.getColumnIndex("ssid");
            int bssidIdx = cursor.getColumnIndex("bssid");
            int xIdx = cursor.getColumnIndex("x");
            int yIdx = cursor.getColumnIndex("y");
            int passIdx = cursor.getColumnIndex("pass");


            do {
                // A row whose read throws is printed and skipped, so the square keeps only the
                // rows that did read.
                try {
                    int id = cursor.getInt(idIdx);
                    String ssid = cursor.getString(ssidIdx);
                    String bssid = cursor.getString(bssidIdx);
                    String pass = cursor.getString(passIdx);
                    double x = cursor.getDouble(xIdx);
                    double y = cursor.getDouble(yIdx);

                    // Spot type 0 gives PST_UNKNOWN, so the icon shows the level image; rows with
                    // the same ssid and bssid replace one another in the square.
                    Point point = new Point(id, ssid, bssid, x, y, 0, pass);
                    oSquare.addPoint(point);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } while (cursor.moveToNext());

            cursor.close();
            return oSquare;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * onStartLoading runs on the thread that called processNewPosition; onMapGet and
     * onFinishLoading run on the main thread.
     */
    public interface OnMapGetCallback {
        void onStartLoading();
        MapView onMapGet();
        void onFinishLoading();
    }

    public enum EPointShowModes {
        SM_ALL,
        SM_REV,
        SM_GREEN,
    }
}

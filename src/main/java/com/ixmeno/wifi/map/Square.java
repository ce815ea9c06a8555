/*
 * Groups the points of one map tile under its tile key. Points are indexed by their getKey value
 * in oPoints, with the same keys also kept in oPointsList. Equality and hashing use only the tile
 * key, so a set of squares holds one entry per tile.
 */
package com.ixmeno.wifi.map;

import java.util.HashMap;
import java.util.HashSet;

public class Square {
    private static final String TAG = "Square";

    public String sId;
    public long nTimestamp = 0;
    public int nPointShowMode = -1;

    public boolean bIsModified = false;

    public HashMap<String, Point> oPoints = new HashMap<>();
    public HashSet<String> oPointsList = new HashSet<>();

    public Square(String sId) { this.sId = sId; }

    public Square(String sId, Point[] data) {
        // parse data to create indexed structs
        this.sId = sId;
        this.fillPoints(data);
    }

    /**
     * A point whose key already exists replaces the earlier one in oPoints, and the key set stays
     * the same.
     */
    public void addPoint(Point oPoint) {
        oPointsList.add(oPoint.getKey());
        oPoints.put(oPoint.getKey(), oPoint);
    }

    private void fillPoints(Point[] oData) {
        for(Point oElem: oData) {
            addPoint(oElem);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Square oSquare = (Square) o;

        return sId.equals(oSquare.sId);
    }

    @Override
    public int hashCode() {
        return sId == null ? 0 : sId.hashCode();
    }

    public void setPointShowMode(int nShowMode) {
        nPointShowMode = nShowMode;
    }
}

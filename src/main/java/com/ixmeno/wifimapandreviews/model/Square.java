package com.ixmeno.wifimapandreviews.model;

import com.ixmeno.lib.exchange.common.Dates;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;

/**
 * One map square "zoom:x:y" with its points, from the server (message {"a":"map","square":id,
 * "flags":n,"points":[Point...]}; "points" is the key the local server stubs/server uses too) or
 * from an offline region (a JSON array of points).
 */
public class Square {
    private static final String TAG = "Square";

    public String sId;
    public long nTimestamp = 0;
    public int nPointShowMode = -1;
    public boolean isOfflined = false;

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
     * Square from a server message; it counts as fresh now (cached rows overwrite the time).
     */
    public Square(JSONObject oMessage) {
        this(oMessage.optString("square"));
        nTimestamp = Dates.getTimeNow();
        fillPoints(oMessage.optJSONArray("points"));
    }

    /**
     * Square of an offline region from the JSON array of points the native mapQuery answers.
     */
    public Square(String sId, String sPoints) {
        this(sId);
        isOfflined = true;
        nTimestamp = Dates.getTimeNow();
        try {
            fillPoints(new JSONArray(sPoints));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A point with an existing key replaces the earlier one in oPoints, and oPointsList keeps that
     * key once.
     */
    public void addPoint(Point oPoint) {
        oPoint.squareId = sId;
        oPointsList.add(oPoint.getKey());
        oPoints.put(oPoint.getKey(), oPoint);
    }

    private void fillPoints(Point[] oData) {
        for(Point oElem: oData) {
            addPoint(oElem);
        }
    }

    private void fillPoints(JSONArray oData) {
        if (oData == null) return;
        for (int i = 0; i < oData.length(); i++) {
            JSONObject oPoint = oData.optJSONObject(i);
            if (oPoint != null) addPoint(new Point(oPoint));
        }
    }

    /**
     * Equality uses sId alone; points, timestamps and show mode are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Square oSquare = (Square) o;

        return sId.equals(oSquare.sId);
    }

    @Override
    public int hashCode() {
        return sId.hashCode();
    }

    public void setPointShowMode(int nShowMode) {
        nPointShowMode = nShowMode;
    }
}

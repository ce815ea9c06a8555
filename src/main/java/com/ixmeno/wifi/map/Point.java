/*
 * Holds one Wi-Fi spot read from the database, together with the marker drawn for it. The
 * constructor derives the spot and access types from its arguments, and getKey gives the identity
 * that Square uses to index points. getJson and toString render the point as a short JSON object.
 */
package com.ixmeno.wifi.map;

import org.json.JSONObject;
import org.osmdroid.views.overlay.Marker;

public class Point {
    public enum EPointType {
        PT_UNKNOWN,
        PT_NETWORK,
        PT_BULK,
    }

    public enum EPointSpotType {
        PST_UNKNOWN,
        PST_CAFE,
        PST_CINEMA,
        PST_HOTEL,
        PST_HOME,
        PST_BUSINESS,
        PST_AIRPORT,
        PST_SHOP,
        PST_BAR,
        PST_CONCERT,
        PST_FITNESS,
        PST_LIBRARY,
        PST_MUSEUM,
        PST_PARK,
        PST_POST,
        PST_RAILWAY,
        PST_SALON,
        PST_SCHOOL,
        PST_BANK,
        PST_GLOBAL,
    }

    public enum EPointAccessType {
        AT_UNKNOWN,
        TYPE_PRIVATE,
        TYPE_OPEN,
        TYPE_COMMERCIAL,
    }

    private final int id;
    public String ssid;
    public String bssid;
    public final String pass;
    public double x;
    public double y;
    public EPointType pointType;
    public EPointSpotType spotType;
    public EPointAccessType accessType;
    public String title;
    public Marker marker;

    public Point(int id, String ssid, String bssid, double x, double y, int nSpotType, String pass) {
        this.id = id;
        this.ssid = ssid;
        this.bssid = bssid;
        this.pointType = EPointType.PT_NETWORK;
        // nSpotType is an ordinal of EPointSpotType and must lie in 0..19; any other value makes
        // the array index throw.
        this.spotType = EPointSpotType.values()[nSpotType];
        this.pass = pass;
        this.x = x;
        this.y = y;

        // Access depends on the password alone: a non-empty pass gives TYPE_PRIVATE, otherwise
        // TYPE_OPEN.
        accessType = EPointAccessType.TYPE_OPEN;
        if (pass != null && !pass.isEmpty()) {
            accessType = EPointAccessType.TYPE_PRIVATE;
        }
    }

    /**
     * Keys are short: t is b for bulk points and p otherwise, p is the access type ordinal and n
     * the title; an exception while filling stops at that key and returns what was put so far.
     */
    public JSONObject getJson() {
        JSONObject oRes = new JSONObject();

        try {
            oRes.put("x", this.x);
            oRes.put("y", this.y);
            oRes.put("t", this.pointType == EPointType.PT_BULK ? "b" : "p");
            oRes.put("p", this.accessType.ordinal());
            oRes.put("n", this.title);
            oRes.put("ssid", this.ssid);
            oRes.put("bssid", this.bssid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oRes;
    }

    @Override
    public String toString() {
        return this.getJson().toString();
    }

    public String getKey() {
        // Network points are identified by ssid and bssid, so two rows with the same pair share a
        // key; other points use their coordinates.
        if (this.pointType == EPointType.PT_NETWORK) {
            return this.ssid + ":" + this.bssid;
        } else {
            return this.x + "-" + this.y;
        }
    }
}

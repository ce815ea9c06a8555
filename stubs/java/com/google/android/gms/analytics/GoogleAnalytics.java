// Stand-in for Google Analytics' GoogleAnalytics (the Play services host app is not available here).
// Activity starts/stops and tracker hits are kept on the device; dispatchLocalHits() drops them, as there
// is no GA server to send them to.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final List<Map<String, String>> localHits = new ArrayList<>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void reportActivityStart(Activity activity) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "activity_start");
        hit.put("&cd", activity.getClass().getName());
        keep(hit);
    }

    public void reportActivityStop(Activity activity) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "activity_stop");
        hit.put("&cd", activity.getClass().getName());
        keep(hit);
    }

    public synchronized void dispatchLocalHits() {
        localHits.clear();
    }

    synchronized void keep(Map<String, String> hit) {
        localHits.add(hit);
    }
}

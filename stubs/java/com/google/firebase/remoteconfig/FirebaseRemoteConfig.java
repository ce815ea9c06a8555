// Stand-in for Firebase Remote Config (Firebase needs Google's host app and servers, not available here).
// Defaults come from the XML resource (<defaultsMap><entry><key/><value/></entry>...); a fetch
// completes with no remote values (no config server here), so activate() changes nothing.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new TreeMap<>();
    private final Map<String, String> fetched = new TreeMap<>();
    private final Map<String, String> active = new TreeMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        try (XmlResourceParser parser = app().getResources().getXml(resourceId)) {
            String tag = null, key = null, value = null;
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev == XmlPullParser.START_TAG) tag = parser.getName();
                else if (ev == XmlPullParser.TEXT && "key".equals(tag)) key = parser.getText();
                else if (ev == XmlPullParser.TEXT && "value".equals(tag)) value = parser.getText();
                else if (ev == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        synchronized (this) { defaults.put(key.trim(), value == null ? "" : value); }
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
            source.setResult(null);
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public Task<Boolean> activate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        synchronized (this) {
            boolean changed = !fetched.equals(active);
            active.clear();
            active.putAll(fetched);
            source.setResult(changed);
        }
        return source.getTask();
    }

    public synchronized Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String k : defaults.keySet()) if (k.startsWith(prefix)) keys.add(k);
        for (String k : active.keySet()) if (k.startsWith(prefix)) keys.add(k);
        return keys;
    }

    private static android.content.Context app() {
        return FirebaseApp.getInstance().getApplicationContext();
    }
}

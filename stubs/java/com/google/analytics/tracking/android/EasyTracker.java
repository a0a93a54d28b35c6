/*
 * Stand-in for the Google Analytics v3 EasyTracker (not served by any registry). It keeps the
 * screen field and the hits sent in memory instead of sending them to the analytics service.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {
    private static EasyTracker instance;

    private final Map<String, String> fields = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private Activity current;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        hits.add(hit);
    }

    public void activityStart(Activity activity) {
        current = activity;
    }

    public void activityStop(Activity activity) {
        if (current == activity) {
            current = null;
        }
    }

    public List<Map<String, String>> getHits() {
        return hits;
    }
}

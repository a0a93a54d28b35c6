/*
 * Stand-in for the install tracking SDK that ModuleStarter starts (not served by any registry).
 * Nothing is tracked.
 */
package com.dorravan.polygongirl.tracker;

import android.content.Context;

public class TrackerManager {
    private static TrackerManager instance;

    public static synchronized TrackerManager getInstance(Context context) {
        if (instance == null) {
            instance = new TrackerManager();
        }
        return instance;
    }

    public void init(Context context, String appKey, int mode) {
    }
}

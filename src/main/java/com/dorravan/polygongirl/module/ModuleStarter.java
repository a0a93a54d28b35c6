/*
 * Starts the tracker by initializing the TrackerManager singleton for the given context with a
 * fixed key and the value 2.
 */
package com.dorravan.polygongirl.module;

import android.content.Context;

import com.dorravan.polygongirl.tracker.TrackerManager;

public class ModuleStarter {
    public static void start(Context context) {
        TrackerManager.getInstance(context).init(context,
                "YOUR_APP_KEY", 2);
    }
}

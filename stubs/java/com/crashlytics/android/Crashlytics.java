/*
 * Stand-in for the Crashlytics crash reporting SDK (not served by any registry). It only notes
 * that reporting was started; no crash is sent anywhere.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
    private static boolean started;

    public static void start(Context context) {
        started = true;
    }

    public static boolean isStarted() {
        return started;
    }
}

/*
 * Stand-in for the Crashlytics crash reporting SDK (not served by any registry). Starting it
 * does nothing; no crash is sent anywhere.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
    public static void start(Context context) {
    }
}

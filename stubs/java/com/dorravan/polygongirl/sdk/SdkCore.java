/*
 * Stand-in for the SDK that SdkStarter starts (not served by any registry). It keeps the app key
 * and refuses to start before init, as SdkStarter's order implies; nothing else runs.
 */
package com.dorravan.polygongirl.sdk;

import android.content.Context;

public class SdkCore {
    private static SdkCore instance;

    private String appKey;
    private boolean initialized;
    private boolean started;

    public static synchronized SdkCore getInstance(Context context, String appKey) {
        getInstance(context).appKey = appKey;
        return instance;
    }

    public static synchronized SdkCore getInstance(Context context) {
        if (instance == null) {
            instance = new SdkCore();
        }
        return instance;
    }

    public void init(Context context) {
        initialized = true;
    }

    public void start(Context context) {
        if (!initialized) {
            throw new IllegalStateException("init must run before start");
        }
        started = true;
    }
}

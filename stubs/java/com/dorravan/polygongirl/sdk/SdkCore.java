/*
 * Stand-in for the SDK that SdkStarter starts (not served by any registry). It refuses to start
 * before init, as SdkStarter's order implies; nothing else runs.
 */
package com.dorravan.polygongirl.sdk;

import android.content.Context;

public class SdkCore {
    private static SdkCore instance;

    private boolean initialized;

    public static synchronized SdkCore getInstance(Context context, String appKey) {
        return getInstance(context);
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
    }
}

/*
 * Creates and initializes the SdkCore instance with a fixed key, then looks the instance up by
 * context alone and starts it, so init always runs before start.
 */
package com.dorravan.polygongirl.starter;

import android.content.Context;

import com.dorravan.polygongirl.sdk.SdkCore;

public class SdkStarter {
    public static void start(Context context) {
        SdkCore.getInstance(context, "YOUR_APP_KEY")
                .init(context);
        SdkCore.getInstance(context).start(context);
    }
}

/*
 * Stand-in for the Pushwoosh push SDK (not served by any registry). Registration reaches no push
 * service: it answers at once with the registration broadcast the app's receiver listens for.
 */
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;

public class PushManager {
    public static final String REGISTER_BROAD_CAST_ACTION = "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION";

    private final Context context;

    private PushManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PushManager getInstance(Context context) {
        return new PushManager(context);
    }

    public void registerForPushNotifications() {
        Intent intent = new Intent(context.getPackageName() + "." + REGISTER_BROAD_CAST_ACTION);
        intent.putExtra("REGISTER_EVENT", "stand-in-token");
        context.sendBroadcast(intent);
    }
}

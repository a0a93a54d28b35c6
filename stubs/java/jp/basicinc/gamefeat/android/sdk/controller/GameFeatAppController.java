/*
 * Stand-in for the GameFeat ad SDK's offer wall (not served by any registry). It has no wall to
 * open, so it says so in a toast.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.content.Context;
import android.widget.Toast;

public class GameFeatAppController {
    public static void show(Context context) {
        Toast.makeText(context, "GameFeat", Toast.LENGTH_SHORT).show();
    }
}

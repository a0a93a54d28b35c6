/*
 * Stand-in for the GameFeat ad SDK's icon loader (not served by any registry). No ad service is
 * reached and no icon is loaded.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.content.Context;

public class GameFeatIconAdLoader {
    public void setRefreshInterval(int seconds) {
    }

    public void loadAd(Context context) {
    }

    public void stopAd() {
    }
}

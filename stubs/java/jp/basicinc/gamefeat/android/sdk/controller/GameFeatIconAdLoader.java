/*
 * Stand-in for the GameFeat ad SDK's icon loader (not served by any registry). No ad service is
 * reached: loading only marks the loader as running until stopAd.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.content.Context;

public class GameFeatIconAdLoader {
    private int refreshInterval;
    private volatile boolean loading;

    public void setRefreshInterval(int seconds) {
        refreshInterval = seconds;
    }

    public void loadAd(Context context) {
        loading = true;
    }

    public void stopAd() {
        loading = false;
    }

    public boolean isLoading() {
        return loading;
    }
}

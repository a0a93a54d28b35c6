/*
 * Stand-in for the GameFeat ad SDK's icon view (not served by any registry): an empty grey square
 * where the ad icon would be.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GameFeatIconView extends View {
    public GameFeatIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFB0BEC5);
    }
}

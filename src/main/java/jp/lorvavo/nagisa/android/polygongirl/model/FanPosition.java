package jp.lorvavo.nagisa.android.polygongirl.model;

import android.content.Context;
import android.graphics.Rect;

/**
 * This class calculates positions for Akiba Fans (被写体).
 */
public class FanPosition {

    /**
     * Scale factor applied to the fan size.
     * */
    private static final float FAN_SCALE_ADJUST = 1.8f;

    /**
     * Default fan height in dp.
     */
    private static final int HEIGHT = 50;
    /**
     * Default fan width in dp.
     */
    private static final int WIDTH = 30;

    /**
     * Road height by default scale (fixed value).
     */
    private static final int ROAD_HEIGHT = 400;

    /**
     * Constructor.
     */
    public FanPosition() {
    }

    /**
     * Return the rect of the fan.
     * It depends on row and column.
     *
     * @param context Context.
     * @param height int. Bottom of the background.
     * @param row int.
     * @param column int.
     * @return Rect.
     */
    private static Rect calculatePosition(final Context context, final int height, final int row, final int column) {
        int maxWidth = context.getResources().getDisplayMetrics().widthPixels;
        float scale = context.getResources().getDisplayMetrics().density;
        // Fan size in px: at density 2 this is 30*2*1.8 = 108 wide and 50*2*1.8 = 180 tall.
        int fanWidth = (int) (WIDTH * scale * FAN_SCALE_ADJUST);
        int fanHeight = (int) (HEIGHT * scale * FAN_SCALE_ADJUST);
        // Road depth in px, for example 800 at density 2.
        int roadHeight = (int) (ROAD_HEIGHT * scale);

        // Calculate the width between each person.
        int horizontalGap = (int) (((float) maxWidth + 0.000f) / 6);
        // Calculate margin from the left.
        int marginLeft = (maxWidth - horizontalGap * 6) / 2;
        // Calculate margin within each block.
        int horizontalMargin = (int) (((float) horizontalGap - fanWidth + 0.000f) / 2);

        // Calculate start position based on row and column number.
        int left = marginLeft + horizontalMargin + (column - 1) * horizontalGap;
        // Row 1 starts a full road height above height, and each later row is a quarter of the
        // road lower.
        int top = height - roadHeight + (row - 1) * (int) (((float) roadHeight + 0.000f) / 4);

        // Rows 2-4 are shifted right so fans are staggered. The float added to the int left is
        // truncated. Rows 2 and 4 are also raised by a third of the fan height.
        if (row == 2) {
            left += horizontalGap / 2f;
            top -= fanHeight / 3;
        } else if (row == 3) {
            left += horizontalGap / 3f;
        } else if (row == 4) {
            left += horizontalGap / 2f + horizontalGap / 3f;
            top -= fanHeight / 3;
        }
        return new Rect(left, top, left + fanWidth, top + fanHeight);
    }

    /**
     * Get the rect of the fan with the given number.
     *
     * @param context Context.
     * @param count int.
     * @param height int. Bottom of the background.
     * @return Rect.
     */
    public static Rect getOtakuPosition(final Context context, final int count, final int height) {
        Rect ret;
        // Row 1 holds 6 fans and rows 2 and 3 hold 5 each. Any other count, including 0 or
        // negative, falls into row 4 with column count - 16.
        if (1 <= count && count <= 6) {
            ret = calculatePosition(context, height, 1, count);
        } else if (7 <= count && count <= 11) {
            ret = calculatePosition(context, height, 2, count - 6);
        } else if (12 <= count && count <= 16) {
            ret = calculatePosition(context, height, 3, count - 11);
        } else {
            ret = calculatePosition(context, height, 4, count - 16);
        }
        return ret;
    }
}

/*
 * Scrolls a text rectangle upward across the background, one interval per getCurrentPosition call,
 * and flags completion once the elapsed count reaches the opening time. It keeps its own count,
 * interval and endpoints and uses only getDividingPoint from the base class.
 */
package jp.lorvavo.nagisa.android.polygongirl.model;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import jp.lorvavo.nagisa.android.polygongirl.common.GameTime;

public class OpeningText extends Mover {

    private Rect text;

    private Rect background;

    private int count;

    private int interval;

    private PointF start;

    private PointF end;

    private boolean isFinished = false;

    public OpeningText(final Rect text, final Rect background, final int interval) {
        super(interval);
        this.text = text;
        this.background = background;
        this.interval = interval;

        // The top starts at the background height, just below view, and ends at minus the text
        // height, just above view.
        this.start = new PointF(text.left, background.height());
        this.end = new PointF(text.left, -text.height());
        this.count = 0;
    }


    public Rect getCurrentPosition() {
        // A full scroll is OPENING_TEXT_TIME (20000) units: interval 33 needs 607 calls.
        float r = count % GameTime.OPENING_TEXT_TIME / (float) GameTime.OPENING_TEXT_TIME;
        PointF position = getDividingPoint(start, end, r);
        count += interval;
        // The finishing call still returns the position computed before count was advanced.
        if (count >= GameTime.OPENING_TEXT_TIME) {
            isFinished = true;
        }
        return new Rect(text.left, (int) position.y, text.right, (int) (position.y + text.height()));
    }

    public boolean isFinished() {
        return isFinished;
    }


    @Override
    protected RectF getMover() {
        return null;
    }
}

package jp.lorvavo.nagisa.android.polygongirl.model;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Model for Akiba Fan (被写体).
 *
 */
public class AkibaFan {

    private enum EXIT_STATUS {
        WAIT, MOVING, END;
    }

    private int position;

    private boolean isRemove = false;

    private Rect rect;

    /** Time Delta. */
    private float timeDelta;

    /** Grow Time. */
    private float growTime;

    /** t. */
    private float t;

    /**
     * Start point.
     */
    private PointF start;

    /**
     * Control point.
     */
    private PointF control;

    /**
     * end point.
     */
    private PointF end;

    /**
     * Current x width.
     */
    private int width;

    /**
     * current y height.
     */
    private int height;

    /**
     * area.
     */
    private int area;

    /** Status. */
    private EXIT_STATUS status = EXIT_STATUS.WAIT;

    /**
     * Constructor.
     *
     * @param position int.
     * @param rect Rect.
     */
    public AkibaFan(final int position, final Rect rect) {
        this.position = position;
        this.rect = rect;
    }

    /**
     * Return RectF, not Rect.
     *
     * @return RectF.
     */
    public RectF getRectF() {
        // Builds a new RectF from rect on each call.
        return new RectF(rect);
    }


    public int getPosition() {
        return position;
    }

    public Rect getRect() {
        // Returns the stored Rect itself, not a copy.
        return rect;
    }

    public void setRemove(final boolean isRemove) {
        this.isRemove = isRemove;
    }

    public boolean isRemove() {
        return isRemove;
    }

    /**
     * Return true when it reached the end point.
     *
     * @return boolean.
     */
    public boolean isFinish() {
        return status == EXIT_STATUS.END;
    }

    /**
     * Return a point calculated by a quadratic Bezier curve.
     * Following parameters support to calculate the point.
     *
     * @param t float.
     * @param start PointF.
     * @param end PointF.
     * @param control PointF. A point controls a curve.
     * @return PointF.
     */
    private PointF getCurvePoint(final float t, final PointF start, final PointF end, final PointF control) {
        // Quadratic Bezier: (1-t)^2 * start + 2t(1-t) * control + t^2 * end, so t=0 gives start
        // and t=1 gives end.
        float tempT = 1f - t;  // 1 - t
        float x = start.x * tempT * tempT + control.x * 2f * t * tempT + end.x * t * t;
        float y = start.y * tempT * tempT + control.y * 2f * t * tempT + end.y * t * t;
        return new PointF(x, y);
    }

    /**
     * Calculate a current size.
     *
     * @param t float.
     */
    private void calculateNextSize(final float t) {
        // While t is negative the fan only grows taller. Until growTime it shrinks fast, then it
        // shrinks by 1 on each side per frame.
        if (t < 0f) {
            height += 6;
        } else if (t < growTime) {
            height -= 8;
            width -= 2;
        } else {
            width -= 1;
            height -= 1;
        }
    }

    /**
     * Set some translate parameters.
     *
     * @param time int.
     * @param interval int.
     * @param end Rect.
     */
    public void setStart(final int time, final int interval, final Rect end) {
        start = new PointF(rect.left, rect.top);
        this.end = new PointF(end.left, end.top);
        this.control = new PointF((end.left + rect.left) / 2, rect.top);
        // Curve progress per frame: interval 33 and time 1000 give 0.033, about 30 frames from t=0
        // to t=1.
        timeDelta = interval / (float) (time + 0.000f);

        // Only the first call sets the grow phase and starts moving. Later calls refresh the
        // points and size without restarting t.
        if (status == EXIT_STATUS.WAIT) {
            // time 1000 gives growTime 0.18, so t starts at -0.18, about 6 frames of growing
            // before the curve.
            growTime = 3 * 60 / (float) time;
            t = -growTime;
            status = EXIT_STATUS.MOVING;
        }

        // Size is reset from rect on every call, even while already moving.
        this.width = rect.width();
        this.height = rect.height();
        this.area = width * height;
    }

    /**
     * Return next Rect in Animation.
     *
     * @return Rect
     */
    public Rect getEndingRect() {
        calculateNextSize(t);
        PointF point;
        // Until t is positive the fan keeps its bottom-right corner fixed at rect while it grows.
        // The curve start and control points follow it, so the curve begins where the fan stands.
        if (t > 0f) {
            point = getCurvePoint(t, start, end, control);
        } else {
            point = new PointF(rect.left + (rect.right - rect.left - width), rect.top + (rect.bottom - rect.top - height));
            start = point;
            control = new PointF((end.x + rect.left) / 2f, rect.top);
        }
        t += timeDelta;
        // The returned rect uses the point from before this step, so the END frame still draws the
        // fan.
        if (t >= 1f) {
            status = EXIT_STATUS.END;
        }
        return new Rect((int) point.x, (int) point.y, (int) point.x + width, (int) point.y + height);
    }

}

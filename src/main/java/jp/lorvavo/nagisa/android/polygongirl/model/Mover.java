package jp.lorvavo.nagisa.android.polygongirl.model;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Random;
import jp.lorvavo.nagisa.android.polygongirl.common.GameTime;

/**
 * Base class for objects moving along straight lines.
 *
 */
public abstract class Mover {

    /**
     * 移動範囲.
     */
    protected RectF background;

    /**
     * My global position and size.
     */
    protected RectF mover;

    /**
     * 均等間隔.
     */
    protected long interval = 33;

    /**
     * 始点.
     */
    private PointF start;

    /**
     * 終点.
     */
    private PointF next;

    /**
     * 移動時間の基準となる距離.
     */
    private float maxDistance;

    /**
     * 次の直線のサイドの位置（上下左右のいずれか）.
     */
    private NextSide nextSide;

    private enum NextSide {
        TOP, BOTTOM, LEFT, RIGHT;
    }

    /**
     * Indexed by the random value from moveToNextRandomLine.
     */
    private NextSide[] sides = {
            NextSide.TOP, NextSide.LEFT, NextSide.BOTTOM, NextSide.RIGHT
    };

    /** 現在の位置のサイドの位置（上下左右のいずれか）. */
    private int nextSideInt = -1;

    /** 現在のゲームのカウント. */
    private long totalCount = 0;

    /** Max count of moving. */
    private long max = 100L;

    /** 現在の経過時間. */
    private long count;

    /**
     * Constructor.
     *
     * @param interval long.
     */
    protected Mover(final long interval) {
        this.interval = interval;
    }

    /**
     * Set the initial variables and values.
     *
     * @param current RectF.
     */
    protected void initArea(final RectF current) {
        this.mover = current;
    }

    protected void initArea(final RectF current, final RectF area) {
        this.mover = current;
        this.background = area;
    }

    /**
     * Set the start and end points of the line.
     *
     * @param start PointF.
     * @param next PointF.
     */
    protected void initLine(final PointF start, final PointF next) {
        this.start = start;
        this.next = next;
    }

    /**
     * Set the start and end points of the line and its moving time.
     *
     * @param start PointF.
     * @param next PointF.
     * @param time long.
     */
    protected void initLine(final PointF start, final PointF next, final long time) {
        this.start = start;
        this.next = next;
        max = time;
        count = 0;
    }

    /**
     * Return the current area of the mover.
     */
    abstract protected RectF getMover();

    /**
     * Sets maximum move distance.
     *
     * @param distance float.
     */
    protected void setMaxDistance(final float distance) {
        this.maxDistance = distance;
    }

    protected void moveToNextRandomLine() {
        Random random = getRandom();
        int nextInt;
        // Redraws until the side differs from the previous one, so two lines in a row never end on
        // the same side.
        do {
            nextInt = random.nextInt(4);
        } while (nextSideInt == nextInt);
        nextSideInt = nextInt;
        nextSide = sides[nextSideInt];

        // Ends of the chosen side, inset by the mover's size so the mover stays inside background.
        // This needs background set through the two-argument initArea.
        PointF next1 = null;
        PointF next2 = null;
        switch (nextSide) {
            case TOP:
                //左上から右上ランダム
                next1 = new PointF(background.left, background.top);
                next2 = new PointF(background.right - mover.width(), background.top);
                break;
            case BOTTOM:
                //左下から右下ランダム
                next1 = new PointF(background.left, background.bottom - mover.height());
                next2 = new PointF(background.right - mover.width(), background.bottom - mover.height());
                break;
            case LEFT:
                //左上から左下ランダム
                next1 = new PointF(background.left, background.top);
                next2 = new PointF(background.left, background.bottom - mover.height());
                break;
            case RIGHT:
                //右上から右下ランダム
                next1 = new PointF(background.right - mover.width(), background.top);
                next2 = new PointF(background.right - mover.width(), background.bottom - mover.height());
                break;
            default:
                break;
        }
        // r in [0,1) picks a uniform point between next1 and next2.
        float r = random.nextFloat();
        // The new line starts at the previous end point, so initLine must have run first.
        start = next;
        next = new PointF(next1.x * r + next2.x * (1 - r), next1.y * r + next2.y * (1 - r));
        float dist = distance(start, next);
        count = 0;
        // Duration scales with length: a line of maxDistance takes 8000 and half of it takes 4000.
        // maxDistance must be set and nonzero beforehand.
        max = Math.round(dist / maxDistance * GameTime.MAX_DISTANCE_WALK_TIME);
    }

    protected void moveToNextLine(final PointF next, final long time) {
        // Starts from the mover's current top-left, not from the previous line's end.
        start = new PointF(mover.left, mover.top);
        this.next = next;
        max = time;
        count = 0;
    }

    /**
     * Move the mover along the current line by one interval.
     */
    protected void movePoint() {
        // Fraction of the line in [0,1). max must be above 0, since a long % 0 throws
        // ArithmeticException. With interval 33 and max 80 this gives 0, 0.4125, 0.825, then count
        // 99 ends the line.
        float time = count % max / (max + 0f);
        float newX = start.x * (1 - time) + next.x * time;
        float newY = start.y * (1 - time) + next.y * time;
        count += interval;
        totalCount += interval;
        // On the frame that reaches max the mover is not moved; onMoveEnd sets up the next line
        // instead.
        if (count >= max) {
            onMoveEnd();
        } else {
            // Keeps the current width and height.
            mover.set(newX, newY, newX + mover.width(), newY + mover.height());
        }
    }

    /**
     * Advances both counters without moving the mover.
     */
    protected void addCount(final int count) {
        this.count += count;
        this.totalCount += count;
    }

    /**
     * Called when the current line has been traversed.
     */
    protected void onMoveEnd() {
        moveToNextRandomLine();
    }

    /**
     * Return distance by two points.
     *
     * @param p1 PointF.
     * @param p2 PointF.
     * @return float.
     */
    protected float distance(final PointF p1, final PointF p2)    {
        // Euclidean distance.
        return (float) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * Return the point of division by parameter r.
     *
     * @param start PointF.
     * @param end PointF.
     * @param r float.
     * @return PointF.
     */
    protected PointF getDividingPoint(final PointF start, final PointF end, final float r) {
        // r=0 gives start, r=1 gives end and 0.5 the midpoint.
        return new PointF((1 - r) * start.x + r * end.x, (1 - r) * start.y + r * end.y);
    }

    protected Random getRandom() {
        // Each call creates a new Random seeded from the clock and free memory.
        return new Random(System.currentTimeMillis() + Runtime.getRuntime().freeMemory());
    }

    protected long getTotalCount() {
        return totalCount;
    }

    protected void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}

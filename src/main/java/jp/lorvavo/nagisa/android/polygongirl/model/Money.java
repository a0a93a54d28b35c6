package jp.lorvavo.nagisa.android.polygongirl.model;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import jp.lorvavo.nagisa.android.polygongirl.common.GameTime;
import jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainSurfaceLogic;

/**
 * Money that moves up and down a few times and then notifies the handler.
 */
public class Money extends Mover{
    private static final int MAX = 3;

    private Status status = Status.WAIT;

    /** 下へ移動しているか. */
    boolean isMoveToBottom = false;

    /**
     * 上下に移動する領域.
     */
    RectF moneyRect;

    private Handler handler;

    /**
     * Constructor.
     *
     * @param handler Handler.
     * @param comingMoney RectF.
     * @param interval long.
     */
    public Money(final Handler handler, final RectF comingMoney, final long interval) {
        super(interval);
        this.handler = handler;
        this.moneyRect = comingMoney;
        this.width = moneyRect.width();
        this.height = moneyRect.height();
        // y grows downward, so max lies 20px below the top and min 20px above it; the money bobs
        // within that 40px band.
        this.max = (int) (moneyRect.top + 20);
        this.min = (int) (moneyRect.top - 20);
        initArea(moneyRect);
        // isMoveToBottom is still false here, so the first leg runs from max up to min over
        // MONEY_TIME_UNIT.
        initLine(new PointF(comingMoney.left, max), getNextPoint(), GameTime.MONEY_TIME_UNIT);
        // Flipped so the next leg heads back down to max.
        this.isMoveToBottom = !isMoveToBottom;
    }

    @Override
    public RectF getMover() {
        // Position only advances while MOVING; in WAIT and END the last rect is returned
        // unchanged.
        if (status == Status.MOVING) {
            movePoint();
        }
        return mover;
    }

    public Rect getFromRect() {
        // Source rect at the origin with the mover's size, truncated to ints.
        return new Rect(0, 0, (int) mover.width(), (int) mover.height());
    }

    @Override
    protected void onMoveEnd() {
        // moveCount starts at 0, so there are three more legs after the first (four in all) before
        // END.
        if (moveCount < MAX) {
            moveCount++;
            PointF next = getNextPoint();
            isMoveToBottom = !isMoveToBottom;
            moveToNextLine(next, GameTime.MONEY_TIME_UNIT);
            // moveToNextLine resets count to 0, so this makes the new leg start one interval in.
            addCount((int) interval);
        } else {
            // Set before sending, so movePoint stops running and the message is sent only once.
            status = Status.END;
            // Notify that the money has finished moving.
            handler.sendEmptyMessage(MainSurfaceLogic.MESSAGE_DELETE_END_MOVING_MONEY);
        }
    }

    public boolean isFinished() {
        return status == Status.END;
    }

    public boolean isNotStart() {
        return status == Status.WAIT;
    }

    public boolean isDraw() {
        return status == Status.MOVING;
    }

    public void startMove() {
        this.status = Status.MOVING;

    }

    private PointF getNextPoint() {
        return isMoveToBottom ? new PointF(moneyRect.left, max) : new PointF(moneyRect.left, min);
    }

    private enum Status {
        WAIT, MOVING, END;
    }

    final float width;

    final float height;

    int max;

    int min;

    int moveCount;
}

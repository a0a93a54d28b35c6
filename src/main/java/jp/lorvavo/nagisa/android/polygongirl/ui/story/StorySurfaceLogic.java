/*
 * Draws a story screen on a SurfaceView: a background scaled to the screen width, a text image
 * placed where OpeningText reports, and in ending mode an idol image. surfaceCreated paints one
 * frame at once. surfaceChanged then starts a thread that redraws every GameTime.FRAME_TIME until
 * OpeningText is finished and calls the callback. forceFinish, also run from surfaceDestroyed,
 * stops and joins that thread.
 */
package jp.lorvavo.nagisa.android.polygongirl.ui.story;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.common.GameTime;
import jp.lorvavo.nagisa.android.polygongirl.model.BitmapIndex;
import jp.lorvavo.nagisa.android.polygongirl.model.OpeningText;

public class StorySurfaceLogic implements SurfaceHolder.Callback, Runnable {

	private Context context;
	private SurfaceHolder holder;

	/**
	 * Cleared by forceFinish and by the loop once the text finishes; surfaceChanged sets it again
	 * before starting a thread.
	 */
	boolean isAlive = true;
	boolean isEnding = false;

	private Bitmap background;
	private Bitmap text;
	private int displayWidth;
	private int displayHeight;
	private OpeningText openingText;
	private Callback callback;
	private Thread thread;
	RectF target;    //エンディング状態の時の右向きアイドル画像の位置

	private final Map<BitmapIndex, Bitmap> bitmapHashMap = new HashMap<BitmapIndex, Bitmap>(BitmapIndex.values().length * 4 / 3);

	public StorySurfaceLogic(Context context, SurfaceView view, Callback callback, int bgResId, int storyResId) {
		this.context = context;
		holder = view.getHolder();
		holder.addCallback(this);

		background = BitmapFactory.decodeResource(context.getResources(), bgResId);
		text = BitmapFactory.decodeResource(context.getResources(), storyResId);

		displayWidth = context.getResources().getDisplayMetrics().widthPixels;
		displayHeight = context.getResources().getDisplayMetrics().heightPixels;

		// zoom is twice the ratio of screen width to background width, and the text is scaled by
		// it and centered horizontally at the top. For example, a 1080 px screen, a 720 px
		// background and a 300x200 text give zoom 3, a 900x600 text and a margin of 90, so the
		// rect is (90, 0, 990, 600).
		float zoom = (float)(0.0f + displayWidth) / (float)(0.0f + background.getWidth()) * 2;
		int textMarginLeft = (displayWidth - (int)(text.getWidth() * zoom)) / 2;
		openingText = new OpeningText(
				new Rect(textMarginLeft, 0, (int)(text.getWidth() * zoom) + textMarginLeft, (int)(text.getHeight() * zoom)),
				new Rect(0, 0, displayWidth, displayHeight), 33);

		this.callback = callback;
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		Canvas canvas = surfaceHolder.lockCanvas();
		Paint paint = new Paint();
		drawBackground(canvas, paint);
		drawText(canvas, paint);
    if(isEnding){
      drawIdle(canvas, paint);
    }
		surfaceHolder.unlockCanvasAndPost(canvas);
	}

	public void drawIdle(Canvas canvas, Paint paint) {
	  if (isEnding) {
	    int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
	    int displayHeight = context.getResources().getDisplayMetrics().heightPixels;
	    Bitmap idol = BitmapFactory.decodeResource(context.getResources(), R.drawable.stage11_right);
      if(target == null){
        // With no target the idol is centered at its natural size. A 1080x1920 screen and a
        // 200x300 image give (440, 810, 640, 1110).
        target = new RectF(displayWidth / 2 - idol.getWidth() / 2, displayHeight / 2 - idol.getHeight() / 2,
                           displayWidth / 2 + idol.getWidth() / 2, displayHeight / 2 + idol.getHeight() / 2);
      }
	    canvas.drawBitmap(idol, new Rect(0, 0, idol.getWidth(), idol.getHeight()), target, paint);
	  }
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		// The null check keeps repeated size changes from starting a second drawing thread.
		if (thread == null) {
			isAlive = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		forceFinish();
	}

	public void forceFinish() {
		isAlive = false;
		if (thread != null) {
			try {
				// join blocks the caller until run returns, which is after the current frame and
				// its sleep. thread is then cleared so a later surfaceChanged can start a new one.
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}
	}

	@Override
	public void run() {
		while (isAlive) {
			Paint paint = new Paint();
			Canvas c = holder.lockCanvas();
			// lockCanvas gives null while the surface is not ready, so the loop waits a frame and
			// tries again.
			if (c == null) {
				try {
					Thread.sleep(GameTime.FRAME_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			drawBackground(c, paint);
			drawIdle(c, paint);
			drawText(c, paint);
			holder.unlockCanvasAndPost(c);

			// The frame is posted before the callback runs, which happens on this drawing thread,
			// and the loop ends after this frame's sleep.
			if (openingText.isFinished()) {
				isAlive = false;
				callback.onFinish();
			}

			try {
				Thread.sleep(GameTime.FRAME_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void drawBackground(Canvas canvas, Paint paint) {
		Rect from = new Rect(0, 0, background.getWidth(), background.getHeight());
		Rect dest = new Rect(
				0, 0,
				displayWidth, (int)((background.getHeight() + 0.0) / background.getWidth() * displayWidth));
		canvas.drawBitmap(background, from, dest, paint);
	}

	private void drawText(Canvas canvas, Paint paint) {
		Rect from = new Rect(0, 0, text.getWidth(), text.getHeight());
		Rect dest = openingText.getCurrentPosition();
		canvas.drawBitmap(text, from, dest, paint);
	}

	public void setEndingMode(RectF target) {
	  this.isEnding = true;
	  this.target = target;
	}

	interface Callback {
		void onFinish();
	}
}

/*
 * Draws a background and bobbing figures on a SurfaceView from a render thread, and keeps a
 * persisted table of 20 slots that says which figures are present. surfaceCreated rebuilds the
 * figure list from the saved slots, adds figures for the time that has passed since the last add,
 * and schedules the Activity's add message. surfaceChanged starts the render thread;
 * surfaceDestroyed stops it and clears context and handler, which onActivityRestart must set
 * again. addOtaku and removeOtaku run on the UI thread and change the fans list under its lock
 * while run reads it.
 */
package jp.lorvavo.nagisa.android.polygongirl.ui.akihabara;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.common.GameTime;
import jp.lorvavo.nagisa.android.polygongirl.common.PreferenceKey;
import jp.lorvavo.nagisa.android.polygongirl.common.SoundManager;
import jp.lorvavo.nagisa.android.polygongirl.model.AkibaFan;
import jp.lorvavo.nagisa.android.polygongirl.model.FanPosition;
import jp.lorvavo.nagisa.android.polygongirl.util.common.SharedPreferencesCompat;

/**
 * 秋葉原の画面部分。Activityクラスのいろいろ持たないように分ける。
 * 
 */
public class AkihabaraSurfaceLogic implements SurfaceHolder.Callback, Runnable {

	private SurfaceHolder holder;

	/**
	 * volatile so that the false written by surfaceDestroyed on the UI thread is seen by the
	 * render loop, which then ends.
	 */
	private volatile boolean isAlive = true;

	private Context context;

	private Handler handler;

	private Bitmap background;
	private Bitmap otaku;

	private Thread thread;
	/** 背景画像表示場所 */
	private Rect backgroundRect;
	/** 退場ドア位置 */
	private Rect exit;

	/**
	 * Used as its own lock by drawFan, addOtaku and removeOtaku. Entries are only marked for
	 * removal and are never taken out, except by clear in surfaceCreated.
	 */
	private final List<AkibaFan> fans = new ArrayList<AkibaFan>();
	/** otakuPosition=true の場合、オタクが存在する */
	private boolean[] otakuPosition = new boolean[20];
	
	private SoundManager soundManager;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context アクティビティ
	 * @param handler ハンドラ
	 * @param sv サーフェイスビュー
	 */
	public AkihabaraSurfaceLogic(Context context, Handler handler,
			SurfaceView sv) {
		// SurfaceViewの初期化
		holder = sv.getHolder();
		// SurfaceViewの背景を、透過にする。
		holder.setFormat(PixelFormat.TRANSLUCENT);
		// コールバックを、自分に引き渡してもらう。
		holder.addCallback(this);

		this.context = context;
		this.handler = handler;
		displayWidth = context.getResources().getDisplayMetrics().widthPixels;
		displayHeight = context.getResources().getDisplayMetrics().heightPixels;
		density = context.getResources().getDisplayMetrics().density;
		preferences = SharedPreferencesCompat.getSharedPreferences(context,
				PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);
		soundManager = SoundManager.getInstance();

	}

	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// The background is drawn once here so that backgroundRect and exit are set before the
		// loop below and addOtaku use backgroundRect.bottom.
		background = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.hankagai_5);
		// 背景を余白を含めて初期化。
		Canvas canvas = surfaceHolder.lockCanvas();
		Paint paint = new Paint();
		drawBackground(canvas, paint);
		surfaceHolder.unlockCanvasAndPost(canvas);

		fans.clear();
		
		// Slot index i stores fan id i + 1. Slots with no saved value count as occupied, so the
		// first run starts with all 20 figures.
		loadOtakuPosition();

		for (int i = 0; i < otakuPosition.length; i++) {
			if (otakuPosition[i])
				fans.add(new AkibaFan(i + 1, // idは１始まり
						FanPosition.getOtakuPosition(context, i + 1, backgroundRect.bottom)));
		}
		long currentTime = System.currentTimeMillis();
        long lastTime = preferences.getLong(PreferenceKey.LAST_ADD_TIME, currentTime);
		boolean isFull = isTableFull();
		
        // 前回から経過した時間分のオタクを追加する
        if((!isFull) && (currentTime - GameTime.ADD_OTAKU_INTERVAL > lastTime)){
        	int num = (int) ((currentTime - lastTime) / GameTime.ADD_OTAKU_INTERVAL );
        	for(int i = 0; i < num; i++){
        		addOtaku();
        	}
        }
        
        Editor editor = preferences.edit();
        // This overwrites the time that addOtaku just saved, so the next catch-up is measured from
        // this surface creation.
        editor.putLong(PreferenceKey.LAST_ADD_TIME, currentTime);
        editor.commit();
        
		// 次のオタク追加までの時間。重複しないよう既存のメッセージを削除する。
        handler.removeMessages(AkihabaraActivity.MESSAGE_ADD_OTAKU);
        
		// The delay is what is left of the current interval. With a 60 s interval and 150 s
		// elapsed, the remainder is 30 s, so the next add comes 60 − 30 = 30 s later.
		handler.sendEmptyMessageDelayed(AkihabaraActivity.MESSAGE_ADD_OTAKU, GameTime.ADD_OTAKU_INTERVAL - (currentTime - lastTime) % GameTime.ADD_OTAKU_INTERVAL);
	}

	/**
	 * Returns true only when every slot is occupied. Once a free slot is seen, isMax stays false.
	 */
	private boolean isTableFull() {
		boolean isMax = true;
		for(boolean pos : otakuPosition){
			if(!isMax || !pos){
				isMax = false;
			}
		}
		return isMax;
	}
	
	/**
	 * Returns the lowest free slot, or -1 when all slots are full. addOtaku checks isTableFull
	 * first, so it never receives -1.
	 */
	private int getMinimumIndex(){
		int i = -1;
		for(i = 0; i < otakuPosition.length; i++){
			if(!otakuPosition[i])
				return i;
		}
		return -1;
	}

	/**
	 * アクティビティの再表示されたときに呼び出される。
	 * 
	 * @param context アクティビティ
	 * @param handler ハンドラ
	 */
	public void onActivityRestart(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// スレッドを起動
		if (thread == null) {
			otaku = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.mekaotaku_a);
			isAlive = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// スレッドを停止
		isAlive = false;
		// スレッドが停止するまで待機する。
		try {
			// Waiting for the loop to finish before recycling keeps the render thread from drawing
			// with a recycled bitmap.
			thread.join();
		} catch (InterruptedException e) {
			// 何も処理しない
		}
		if (background != null && !background.isRecycled()){
			background.recycle();
		}
		if(otaku != null && !otaku.isRecycled()){
			otaku.recycle();
		}
		context = null;
		handler = null;
		thread = null;
	}

	public void run() {
		while (isAlive) {
			Paint paint = new Paint();
			// キャンバスインスタンスを取得
			Canvas c = holder.lockCanvas();
			// lockCanvas can return null, for example while the surface is not ready; the loop
			// waits one frame and tries again.
			if (c == null) {
				try {
					Thread.sleep(GameTime.FRAME_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			// 背景表示
			drawBackground(c, paint);

			// オタクの描画
			drawFan(c, paint);

			holder.unlockCanvasAndPost(c);

			try {
				Thread.sleep(GameTime.FRAME_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}

	private void drawBackground(Canvas c, Paint paint) {
		Rect src = new Rect(0, 0, background.getWidth(), background
				.getHeight());

		/* 広告領域(50dp)の高さ */
		int adSize = (int) (50.0f * density);

		// backgroundRect作成
		// displayWidthをベースに高さ計算
		int aspectTempHeight = (int) ((background.getHeight() + 0.0)
				/ background.getWidth() * displayWidth);


		// もし、すべてを画面に写すならば
		if (aspectTempHeight < displayHeight) {
			// 上記で余白が出たと仮定して、Bitmap下部の取得範囲を計算する。
			int space = displayHeight - aspectTempHeight;
			// On a 1080×1920 screen with density 3, adSize is 150 and space is 300, so adSize
			// becomes −150. The background then spans y 150 to 1770, which leaves 150 px (50 dp)
			// below it.
			adSize -= space;
		}
		backgroundRect = new Rect(0, -adSize, displayWidth,
				aspectTempHeight
				- adSize);

		// 背景のzoom率
		float zoom = (float) ((displayWidth + 0.0)
				/ (background.getWidth() - 100));

		int originalExitLeft = context.getResources().getInteger(R.integer.akihabara_exit_left);
		int originalExitTop = context.getResources().getInteger(R.integer.akihabara_exit_top);
		int[] exitSize = context.getResources().getIntArray(R.array.akihabara_exit);


		int exitLeft = (int) (originalExitLeft * density * zoom); 
		int exitTop = (int) (originalExitTop * density * zoom);
		int exitWidth = (int) (exitSize[0] * density * zoom);
		int exitHeight = (int) (exitSize[1] * density * zoom);

		exit = new Rect(exitLeft, exitTop, exitLeft + exitWidth, exitTop + exitHeight);

		c.drawBitmap(background, src, backgroundRect, paint);

	}

	private void drawFan(Canvas c, Paint paint) {
		// 上下に動くようにするための補正値
		float move = currentPosition(System.currentTimeMillis()) * density;

		Rect effectRect = new Rect(0, 0, otaku.getWidth(), otaku.getHeight());

		// A figure marked for removal keeps playing its exit animation at getEndingRect until
		// isFinish is true, and then it is no longer drawn.
		synchronized (fans) {
			for (AkibaFan fan : fans) {
				if(!fan.isRemove()) {
					// 通常表示
					RectF rect = fan.getRectF();
					RectF modifiedRect = new RectF(rect.left, rect.top + move,
							rect.right, rect.bottom + move);
					c.drawBitmap(otaku, effectRect, modifiedRect, paint);
				} else {
					// アニメ表示
					if(!fan.isFinish()){
						Rect rect = fan.getEndingRect();
						c.drawBitmap(otaku, effectRect, rect, paint);
					}
				}
			}
		}
	}

	/**
	 * Returns a triangle wave with a 2 s period: −5 at 0 ms, +5 at 1000 ms, 0 at 1500 ms, and −5
	 * again at 2000 ms. drawFan multiplies it by density to get pixels.
	 */
	private float currentPosition(long time) {
		final int maxMove = 5;
		final int cycleLength = 2 * 1000;
		int cycleTime = (int) (time % cycleLength);
		if (cycleTime <= cycleLength / 2) {
			return (float) ((4 * maxMove / (float) cycleLength) * cycleTime - maxMove);
		} else {
			return (float) ((-4 * maxMove / (float) cycleLength) * cycleTime + 3 * maxMove);
		}
	}

	private final SharedPreferences preferences;
	
	private int displayWidth;
	private int displayHeight;
	private float density;
	
	
	private void loadOtakuPosition() {
		for (int i = 0; i < 20; i++) {
			otakuPosition[i] = preferences.getBoolean(PreferenceKey.OTAKU_POSITION + i, true);
		}
	}
	
	private void saveOtakuPosition() {
		Editor editor = preferences.edit();
		for (int i = 0; i < 20; i++) {
			editor.putBoolean(PreferenceKey.OTAKU_POSITION + i, otakuPosition[i]);
		}
		editor.commit();
	}
	
	public void addOtaku() {
		synchronized (fans) {
			// The new figure goes into the lowest free slot. Its position uses backgroundRect,
			// which drawBackground must already have set.
			if((!isTableFull())){
		        Editor editor = preferences.edit();
		        editor.putLong(PreferenceKey.LAST_ADD_TIME, System.currentTimeMillis());
				editor.commit();
	
				int position = getMinimumIndex();
				fans.add(new AkibaFan(position + 1,
									  FanPosition.getOtakuPosition(context, position + 1, backgroundRect.bottom)));
				otakuPosition[position] = true;
				saveOtakuPosition();
			}
		}
	}

	public void removeOtaku(int x, int y) {
		synchronized (fans) {
			for (AkibaFan fan : fans) {
				// Only the first figure that is hit and not already leaving is handled, because
				// the method returns after it.
				if (fan.getRect().contains(x, y) && !fan.isRemove()) {
					// 効果音
					soundManager.playSoundEffect(context, R.raw.mekaotaku);
	
					fan.setRemove(true);

					
                    synchronized (preferences) {
                        Editor edit = preferences.edit();
                        // Increases the saved count NUM_FAN_ON_STAGE by one for each figure
                        // removed. A missing value counts as 0.
                        edit.putInt(PreferenceKey.NUM_FAN_ON_STAGE, preferences.getInt(PreferenceKey.NUM_FAN_ON_STAGE, 0) + 1);
                        edit.commit();
                    }


	
					int position = fan.getPosition();
					// Freeing the slot lets a later addOtaku put a new figure at the same
					// position.
					otakuPosition[position - 1] = false;
					
					saveOtakuPosition();
					
					// アニメーション設定
					fan.setStart(GameTime.AKIHABARA_OTAKU_EXIT, 33, exit);
					return;
				}
			}
		}
	}
}

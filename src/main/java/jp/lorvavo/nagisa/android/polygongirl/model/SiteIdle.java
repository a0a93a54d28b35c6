/*
 * Models the idol sprite, whose status decides each tick whether it walks, holds still or plays
 * the evolution animation, and which image getBitmap picks. It walks between random lines and can
 * be sent to a fan with removeMarkedOtaku; on arrival it posts MESSAGE_HANDSHAKE and, after a
 * delay, MESSAGE_OTAKU_EXIT to the handler. Evolution runs in order: startBackgroundDark fades in
 * a dark layer through drawDarkLayer, which posts MESSAGE_START_SHINKA. startShinka then flashes
 * the evolved image in changeShinkaImage and posts the complete and end messages, and endShinka or
 * endFinalShinka restore the state. Each rectangle size is the current image's size times scaling,
 * which setScale picks from the stage level.
 */
package jp.lorvavo.nagisa.android.polygongirl.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import java.util.Map;

import jp.lorvavo.nagisa.android.polygongirl.common.GameTime;
import jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainSurfaceLogic;

/**
 * アイドルのモデルクラス
 * */
public class SiteIdle extends Mover {
	private enum Status
	{
		LEFT,
		RIGHT,
		AKUSHU_LEFT,
		AKUSHU_RIGHT,
		BEFORE_SHINKA,
		WAIT_SHINKA,
		SHINKA,
		AFTER_SHINKA,
		MOVE_TO_OTAKU, 
		AFTER_FINAL_SHINKA
	}
	private Status status = Status.RIGHT;
	private Handler handler;
	private Map<BitmapIndex,Bitmap> bitmapMap;
	private boolean isAkusyuLeft;
	private RectF otaku;

	public SiteIdle(Handler handler,RectF firstpos,RectF moveArea,long interval,Map<BitmapIndex,Bitmap> bitmapHashMap) {
		super(interval);
		this.bitmapMap = bitmapHashMap;
		this.handler = handler;
		// Field initializers run before this body, so scaling is still 1.0 here and the caller's
		// rectangle keeps its values, though it is changed in place.
		firstpos.left *= scaling;
		firstpos.top *= scaling;
		firstpos.right *= scaling;
		firstpos.bottom *= scaling;
		initArea(firstpos,moveArea);
		PointF point = new PointF(firstpos.left,firstpos.top);
		initLine(point, point);
		
		float maxDistance = distance(new PointF(moveArea.left,moveArea.top),new PointF(moveArea.right,moveArea.bottom));
		setMaxDistance(maxDistance);
		
	}

	public synchronized void setBitmapMap(Map<BitmapIndex,Bitmap> bitmapHashMap) {
		this.bitmapMap=bitmapHashMap;
	}

	@Override
	public RectF getMover() {
		// The copy is taken before movePoint, so a move made this tick shows only from the next
		// call.
		RectF ret = new RectF(mover);
		
		if(status==Status.LEFT||status==Status.RIGHT){
			swapImage();
		}
		
		// Only the walking states LEFT, RIGHT and MOVE_TO_OTAKU advance along the line; the
		// handshake and evolution states hold position.
		if(status==Status.AKUSHU_LEFT||
			status==Status.AKUSHU_RIGHT||
			status==Status.BEFORE_SHINKA||
			status==Status.WAIT_SHINKA||
			status==Status.SHINKA||
			status==Status.AFTER_SHINKA||
			status==Status.AFTER_FINAL_SHINKA){
			;
		}
		else
		{
			movePoint();
		}
		
		// スケーリングする
		if(status==Status.SHINKA||status==Status.AFTER_SHINKA){
			// Only the returned copy is resized, to the image showing now, so the rectangle
			// follows the swap between normal and evolved images while mover keeps its size.
			Bitmap bm = getBitmap();
			ret.right = ret.left + bm.getWidth() * scaling;
			ret.bottom = ret.top + bm.getHeight() * scaling;
		}

		// 進化中ならイメージを切り替える
		if(status==Status.SHINKA)changeShinkaImage();

		return ret;
	}

	/**
	 * 進化中イメージ切り替え
	 * */
	private void changeShinkaImage()
	{
		totalShinkaTime += interval;
		shinkaTime += interval;
		
		if(isNextImage)isNextImage=false;
		// isNextImage is true for one tick each time shinkaTime reaches the next span. With
		// interval 50 and a span of 200, it turns on at the fourth tick, and shinkaTime restarts
		// at 50 to count that tick. After the last span no further flashes happen.
		if(spanIndex < GameTime.MAIN_SHINKA_IMAGE_SWAP_SPAN.length
				&& shinkaTime >= GameTime.MAIN_SHINKA_IMAGE_SWAP_SPAN[spanIndex]){
			isNextImage = true;
			spanIndex++;
			shinkaTime = (int) interval;
		}
		
		// The evolution ends after MAIN_SHINKA_TIME. The hasMessages checks stop later ticks from
		// queueing the complete and end messages again.
		if(totalShinkaTime >= GameTime.MAIN_SHINKA_TIME){
			status = Status.AFTER_SHINKA;

			if(!handler.hasMessages(MainSurfaceLogic.MESSAGE_COMPLETE_SHINKA_TRIGGER))
				handler.sendEmptyMessage(MainSurfaceLogic.MESSAGE_COMPLETE_SHINKA_TRIGGER);
						
			if(!handler.hasMessages(MainSurfaceLogic.MESSAGE_END_SHINKA))
				handler.sendEmptyMessageDelayed(MainSurfaceLogic.MESSAGE_END_SHINKA,500);
		}
	}
	/**
	 * イメージを切り替えます
	 * */
	private void swapImage(){
		// The walking image flips every SWAP_LEG_TIME of the count; the first half of each two faces
		// right.
		if((getTotalCount()%(2*GameTime.SWAP_LEG_TIME))<GameTime.SWAP_LEG_TIME) this.status=Status.RIGHT;
		else this.status=Status.LEFT;
	}

	public Bitmap getBitmap()
	{
		Bitmap bm;
		switch (status) {
		case LEFT:
			bm = bitmapMap.get(BitmapIndex.IDLE_LEFT);
			break;
		case AKUSHU_LEFT:
			bm = bitmapMap.get(BitmapIndex.IDLE_AKUSHU_LEFT);
			break;
		case AKUSHU_RIGHT:
			bm = bitmapMap.get(BitmapIndex.IDLE_AKUSHU_RIGHT);
			break;
		case SHINKA:
			if(isNextImage) bm = bitmapMap.get(BitmapIndex.SHINKA_IDLE_RIGHT);
			else bm = bitmapMap.get(BitmapIndex.IDLE_RIGHT);
			break;
		case AFTER_SHINKA:
			bm = bitmapMap.get(BitmapIndex.SHINKA_IDLE_RIGHT);
			break;
		default:
			bm = bitmapMap.get(BitmapIndex.IDLE_RIGHT);
			break;
		}
		return bm;
	}


	public Rect getFromRect() {
		Bitmap bm = getBitmap();
		return new Rect(0,0,bm.getWidth(),bm.getHeight());
	}
	
	/**
	 * 背景のオタクのところへ移動します
	 * @param fan 対象のファン
	 */
	public void removeMarkedOtaku(SiteFan fan)
	{
		// The stored rectangle is the fan's own mover object, and calling getMover also advances
		// the fan by one tick unless its state holds it.
		this.otaku = fan.getMover();
		this.status = Status.MOVE_TO_OTAKU;
		float nextLeft;
		// The idol stops beside the fan on the side it came from, half its own height above the
		// fan's top. With a fan from 100 to 140 and the idol at 300, 60 wide, it stops at 140
		// facing left. With the idol at 20, it stops at 40, its right edge on the fan's left edge.
		if (otaku.left < mover.left) {
			this.isAkusyuLeft=true;
			nextLeft = otaku.right;
		}
		else {
			this.isAkusyuLeft=false;
			nextLeft = otaku.left - mover.width();
		}

		PointF next = new PointF(nextLeft,otaku.top - mover.height()/2);
		this.moveToNextLine(next, GameTime.MAIN_IDLE_WALK_TO_OTAKU);
	}
	
	@Override
	protected void onMoveEnd(){
		if(this.status==Status.MOVE_TO_OTAKU){
			// The handshake message goes out on arrival, and the exit message follows
			// MAIN_IDLE_HANDSHAKE later.
			handler.sendEmptyMessage(MainSurfaceLogic.MESSAGE_HANDSHAKE);
			if(this.isAkusyuLeft) {
				this.status = Status.AKUSHU_LEFT;
				Bitmap bm = bitmapMap.get(BitmapIndex.IDLE_AKUSHU_LEFT);
				mover.set(mover.left - otaku.width(), mover.top, mover.left-otaku.width()+bm.getWidth() * scaling, mover.top+bm.getHeight() * scaling);
			}
			else {
				this.status = Status.AKUSHU_RIGHT;
				Bitmap bm = bitmapMap.get(BitmapIndex.IDLE_AKUSHU_LEFT);
				// The idol moves right by half of three fan widths less its own width; a fan 40
				// wide and an idol 60 wide give (120 - 60) / 2 = 30.
				mover.set(mover.left + ((3 * otaku.width() - mover.width()) / 2 ), mover.top, mover.left + ((3 * otaku.width() - mover.width()) / 2 ) + bm.getWidth() * scaling, mover.top+bm.getHeight() * scaling);
			}
			handler.sendEmptyMessageDelayed(MainSurfaceLogic.MESSAGE_OTAKU_EXIT,GameTime.MAIN_IDLE_HANDSHAKE);
		}
		else super.onMoveEnd();
	}
	public void startMove()
	{
		this.status = Status.RIGHT;
		Bitmap bm = getBitmap();
		mover.set(mover.left, mover.top, mover.left+bm.getWidth() * scaling, mover.top+bm.getHeight() * scaling);
		this.moveToNextRandomLine();
	}
	/**
	 * 進化を終了し、ステータスとサイズを戻す
	 * */
	public void endShinka()
	{
		// Resetting the counters lets the next startShinka run its spans from the start, since
		// startShinka itself clears nothing.
		this.status = Status.LEFT;
		totalShinkaTime = 0;
		spanIndex = 0;
		shinkaTime = 0;
		isNextImage = false;
		Bitmap bm = getBitmap();
		mover.set(mover.left, mover.top, mover.left+bm.getWidth() * scaling, mover.top+bm.getHeight() * scaling);
	}
	// 暗くするのに使われる変数
	private int dark = 0;
	private float maxDarkPercentage = 0.8f;
	/**
	 * 進化アニメーションの経過時間と画像切り替えの状態
	 * */
	int shinkaTime = 0;
	int totalShinkaTime = 0;
	int spanIndex = 0;
	boolean isNextImage = false;
	/**
	 * スケールに使う変数
	 * */
	float scaling = 1.0f;
	/**
	 * 暗くなる処理
	 * */
	public void startBackgroundDark()
	{
		status = Status.BEFORE_SHINKA;
		dark = 0;
	}
	
	public void startShinka()
	{
		status = Status.SHINKA;
	}
	
	public boolean isDrawDarkLayer(){
		return ( status==Status.BEFORE_SHINKA ||
				 status==Status.SHINKA||
				 status==Status.WAIT_SHINKA||
				 status==Status.AFTER_SHINKA);
	}
	
	public void drawDarkLayer(Canvas canvas){
		dark += this.interval;
		// The counter is clamped at MAIN_TO_DARK_TIME. The status leaves BEFORE_SHINKA the first
		// time the counter gets there, so the start message is queued only once.
		if(dark>=GameTime.MAIN_TO_DARK_TIME){
			dark=GameTime.MAIN_TO_DARK_TIME;
			if(status==Status.BEFORE_SHINKA)
			{
				status = Status.WAIT_SHINKA;
				handler.sendEmptyMessageDelayed(MainSurfaceLogic.MESSAGE_START_SHINKA,GameTime.MAIN_WAIT_SHINKA_TIME);
			}
		}
		// 経過時間に比例して暗くする
		int alpha = (int)(( (double)dark) / GameTime.MAIN_TO_DARK_TIME * 255.0 *this.maxDarkPercentage);
		canvas.drawARGB(alpha,0,0,0);
	}
	
	/**
	 * 最終進化後の処理
	 */
	public void endFinalShinka()
	{
		status = Status.AFTER_FINAL_SHINKA;
		Bitmap bm = getBitmap();
		mover.set(mover.left, mover.top, mover.left+bm.getWidth() * scaling, mover.top+bm.getHeight() * scaling);
	}
	/**
	 * スケールを設定する
	 * @param placeLevel 現在のステージ
	 */
	public void setScale(int placeLevel)
	{
		int level = placeLevel;
		// While the evolved image is showing, the level counts one higher, so stage 7 then scales
		// by 0.5 like stages 8 to 10.
		if(isNextImage || status == Status.AFTER_SHINKA)
			level += 1;
		if(level <= 7)
			scaling = SCALE_1_TO_7;
		else 
			scaling = SCALE_8_TO_10;
		Bitmap bm = getBitmap();
		mover.set(mover.left, mover.top, mover.left+bm.getWidth() * scaling, mover.top+bm.getHeight() * scaling);
	}
	
	private final static float SCALE_1_TO_7 = 1.0f;
	private final static float SCALE_8_TO_10 = 0.5f;

}

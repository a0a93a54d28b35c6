/*
 * Models one fan sprite whose status field decides both how it moves and which image it shows.
 * While the fan is standing, getMover advances the inherited count each tick. Once the count
 * reaches nextKusshin, the fan crouches and stands in turns for 3000 of the count, then draws a
 * new crouch time. Outside code drives the other states through the setters: a leaving fan walks
 * to a target and posts MESSAGE_DELETE_OTAKU to the handler on arrival, while the remove and
 * evolution states freeze it in place. The 50 mode flag swaps the standing and crouching images
 * for another set.
 */
package jp.lorvavo.nagisa.android.polygongirl.model;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import java.util.Map;
import java.util.Random;

import jp.lorvavo.nagisa.android.polygongirl.common.GameTime;
import jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainSurfaceLogic;

/**
 * ファンモデルクラス
 * */
public class SiteFan extends Mover
{
	private enum Status
	{
		DEFAULT,
		KUSSHIN,
		WAIT_REMOVE,
		REMOVING,
		LEAVING,
		IDOL_SHINKA,
	}
	private Status status = Status.DEFAULT;
	private Handler handler;
	private Map<BitmapIndex,Bitmap> bitmapHashMap;
	private long nextKusshin;
	private boolean is50mode = false;
	
	public void setIs50mode(boolean is50mode) {
		this.is50mode = is50mode;
	}
	
	/**
	 * 描画対象かどうか
	 * @return 削除中でなければtrue
	 * */
	public boolean isDrawBitmap() {
		return status!=Status.REMOVING;
	}

	/**
	 * コンストラクタ
	 * */
	public SiteFan(RectF firstpos,RectF moveArea,long interval,Handler handler,Map<BitmapIndex,Bitmap> bitmapHashMap) {
		super(interval);
		this.bitmapHashMap=bitmapHashMap;
		this.handler = handler;
		initArea(firstpos,moveArea);
		PointF point = new PointF(firstpos.left,firstpos.top);
		initLine(point, point);
		
		float maxDistance = distance(new PointF(moveArea.left,moveArea.top),new PointF(moveArea.right,moveArea.bottom));
		setMaxDistance(maxDistance);
		
		// The first crouch falls at NEXT_KUSSHIN_MIN_TIME plus 100 times a random whole number
		// below NEXT_KUSSHIN_ADD_TIME; a draw of 5 gives NEXT_KUSSHIN_MIN_TIME + 500.
		nextKusshin = getRandom().nextInt(GameTime.NEXT_KUSSHIN_ADD_TIME)*100+GameTime.NEXT_KUSSHIN_MIN_TIME;
	}

	/**
	 * 移動画像の矩形を取得する
	 * @return 移動後の矩形
	 * */
	@Override
	public RectF getMover() {
		// These states return the rectangle without advancing the count, so the fan neither moves
		// nor animates.
		if(status==Status.WAIT_REMOVE||
		   status==Status.REMOVING||
		   status==Status.IDOL_SHINKA)return this.mover;
		// A leaving fan always takes movePoint, so it never starts a crouch on its way out.
		if(status!=Status.DEFAULT&&status!=Status.KUSSHIN)
		{
			movePoint();
		}
		else
		{
			if(getTotalCount()>=nextKusshin)kusshinMoving();
			else movePoint();
		}
		return this.mover;
	}
	
	/**
	 * モバーの左上の位置を取得する
	 * */
	public PointF getPosition(){
		return new PointF(mover.left,mover.top);
	}
	
	/**
	 * 屈伸します
	 * */
	private void kusshinMoving(){
		setTotalCount(getTotalCount()+interval);
		// The crouch lasts until the count passes nextKusshin by 3000. The count then restarts at
		// 0 and the next crouch time is drawn anew, so with nextKusshin 2000 the fan crouches from
		// 2000 to just past 5000.
		if(getTotalCount()>nextKusshin+3000){
			status=Status.DEFAULT;
			setTotalCount(0);
			nextKusshin=( new java.util.Random(System.currentTimeMillis()+Runtime.getRuntime().freeMemory()) ).nextInt(GameTime.NEXT_KUSSHIN_ADD_TIME)*100+GameTime.NEXT_KUSSHIN_MIN_TIME;
		}
		else
		{
			// Crouch and stand alternate every SWAP_KUSSHIN_TIME (132). A count of 4000 gives
			// 4000 % 264 = 40, so the crouch image is shown.
			if((getTotalCount()%(2*GameTime.SWAP_KUSSHIN_TIME))<GameTime.SWAP_KUSSHIN_TIME) status=Status.KUSSHIN;
			else status=Status.DEFAULT;
		}
	}
	
	public Bitmap getBitmap() {
		Bitmap bm;
		switch (status) {
		case LEAVING:
			// A leaving fan swaps between the two outgoing images every SWAP_EXIT_LEG_TIME of the
			// count.
			if((getTotalCount()%(2*GameTime.SWAP_EXIT_LEG_TIME))<GameTime.SWAP_EXIT_LEG_TIME)
				bm = bitmapHashMap.get(BitmapIndex.FAN_OUTGOING_LEFT);
			else
				bm = bitmapHashMap.get(BitmapIndex.FAN_OUTGOING_RIGHT);
			break;
		case KUSSHIN:
			if(is50mode)
				bm = bitmapHashMap.get(BitmapIndex.FAN_50_KUSSHIN);
			else
				bm = bitmapHashMap.get(BitmapIndex.FAN_KUSSHIN);
			break;
		default:
			if(is50mode)
				bm = bitmapHashMap.get(BitmapIndex.FAN_50_STANDING);
			else
				bm = bitmapHashMap.get(BitmapIndex.FAN_STANDING);
			break;
		}
		return bm;
	}


	public Rect getFromRect() {
		Bitmap bm = getBitmap();
		return new Rect(0,0,bm.getWidth(),bm.getHeight());
	}
	public void setStatusWaitRemove(){
		status = Status.WAIT_REMOVE;
	}
	public void setStatusRemoving(){
		status = Status.REMOVING;
	}
	/**
	 * Status is set before the move starts so that onMoveEnd sees LEAVING when the fan arrives.
	 */
	public void setStatusLeaving(RectF leavePos){
		this.status = Status.LEAVING;
		PointF next = new PointF(leavePos.left,leavePos.top);
		this.moveToNextLine(next,GameTime.MAIN_OTAKU_EXIT);
	}

	public void setStatusIdleShinka(){
		status = Status.IDOL_SHINKA;
	}
	public void setStatusDefault(){
		this.status = Status.DEFAULT;
	}
	public boolean is50mode(){
		return is50mode;
	}
	
	/**
	 * 移動終了時の処理
	 * */
	@Override
	protected void onMoveEnd(){
		// A leaving fan reports its arrival with the delete message instead of the normal
		// move-end handling.
		if(this.status==Status.LEAVING){
			this.handler.sendEmptyMessage(MainSurfaceLogic.MESSAGE_DELETE_OTAKU);
		}
		else
		{
			super.onMoveEnd();
		}
	}
	
}

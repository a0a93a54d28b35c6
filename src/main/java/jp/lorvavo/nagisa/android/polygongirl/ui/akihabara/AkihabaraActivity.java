/*
 * Hosts the screen where figures are drawn over a background on a SurfaceView, and hands that
 * drawing and the figure state to AkihabaraSurfaceLogic. Touches on the surface are forwarded to
 * the logic to remove a figure. A Handler on this Activity's thread runs the repeating add loop,
 * and its first message is posted by the logic's surfaceCreated. Lifecycle callbacks give the
 * logic a live context and handler again in onStart and onRestart, stop the add loop in onPause,
 * and start and stop GameFeat icon loading in onResume and onStop.
 */
package jp.lorvavo.nagisa.android.polygongirl.ui.akihabara;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ralnevan.android.ad.AdError;
import com.ralnevan.android.ad.AdIconListView;
import com.ralnevan.android.ad.AdUi;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatIconAdLoader;
import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.common.GameTime;
import jp.lorvavo.nagisa.android.polygongirl.ui.common.BaseFragmentActivity;

public class AkihabaraActivity extends BaseFragmentActivity {
	private AdIconListView iconListView; 

	private AkihabaraSurfaceLogic logic;
	public static final int MESSAGE_ADD_OTAKU = 1;
	/**
	 * Each MESSAGE_ADD_OTAKU adds one figure and then posts the next one, so the loop keeps itself
	 * going until onPause removes the pending message. The logic reschedules the loop with a
	 * shorter first delay when its surface is created again.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_ADD_OTAKU) {
				logic.addOtaku();
				sendEmptyMessageDelayed(MESSAGE_ADD_OTAKU, GameTime.ADD_OTAKU_INTERVAL);
			} else {
				super.handleMessage(msg);
			}
		}
	};
	/**
	 * GameFeatアイコンローダ
	 */
	GameFeatIconAdLoader gameFeatIconLoader;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_outside);
		
		//GameFeat AD-Icon
		this.gameFeatIconLoader = new GameFeatIconAdLoader();
		//GameFeatIconLoaderの自動更新間隔
		this.gameFeatIconLoader.setRefreshInterval(100);

		// SurfaceViewの初期化
		SurfaceView sv = (SurfaceView) findViewById(R.id.outside_surfaceview);
		// 戻るボタンのイベント登録
		Button backButton = (Button) findViewById(R.id.akihabara_back);
		// A touch listener is used instead of a click listener so the button can animate on press
		// and close the Activity on release.
		backButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					Button btn = (Button) findViewById(R.id.akihabara_back);
					// The button grows from 70% to full size around its centre over 400 ms.
					// setFillAfter keeps the final scale after the animation ends.
					ScaleAnimation scaleAnime = new ScaleAnimation(0.7f, 1.0f,0.7f, 1.0f, btn.getWidth() / 2, btn.getHeight() / 2);
					scaleAnime.setDuration(400);
					scaleAnime.setFillAfter(true);
					scaleAnime.startNow();
					btn.startAnimation(scaleAnime);
				} else  if(event.getAction() == MotionEvent.ACTION_UP) {
					AkihabaraActivity.this.finish();
					return true;
				} 
				// Returning false for ACTION_DOWN and other events lets the Button's own touch
				// handling run as well.
				return false;
		}
		});
		// GameFeatWallボタンのイベント登録
		Button gameFeatButton = (Button) findViewById(R.id.gamefeat_outside);
		gameFeatButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GameFeatAppController.show(AkihabaraActivity.this);
			}
		});

		// 背景Activity部分の制御。SurfaceViewのコールバック呼び出し。
		logic = new AkihabaraSurfaceLogic(this, handler, sv);
		// アクティビティのタッチ処理
		sv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch event is forwarded, including moves and releases. removeOtaku skips
				// figures that are already leaving, so a figure is counted only once.
				logic.removeOtaku((int) event.getX(), (int) event.getY());
				return true;
			}
		});
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// surfaceDestroyed in the logic nulls its context and handler, so they must be supplied
		// again before the surface is recreated.
		logic.onActivityRestart(this, handler);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		logic.onActivityRestart(this, handler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The ad load runs on a separate thread so it does not block the UI thread.
		new Thread(new Runnable() {
			public void run() {
				gameFeatIconLoader.loadAd(AkihabaraActivity.this);
			}
		}).start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// This stops the add loop while the Activity is hidden; without it, messages would reach
		// logic after its context has been cleared.
		handler.removeMessages(MESSAGE_ADD_OTAKU);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		this.gameFeatIconLoader.stopAd();
	}

/**
	 * AdIconList表示処理
	 */
	private void showAdIconListView(){
		// The view is built and given its listeners only once; later calls reuse it and just
		// request a new ad.
		if(iconListView == null){
			iconListView = new AdIconListView(this, AdUi.FrameId.A);
			
			final Activity activity = this;
			
			iconListView.setOnReceiveAdListener(new AdUi.OnReceiveAdListener() {
				public void onReceiveAd(final AdUi ad) {
					// 成功時の処理
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
					(RelativeLayout.LayoutParams.FILL_PARENT, AdIconListView.getHeightPixels(activity));
					// The list is pinned to the bottom at full width, in the space that
					// drawBackground in the logic leaves for ads.
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_outside);
					layout.addView(iconListView, params);
				}
				public void onFailedToReceiveAd(final AdUi ad, final AdError error)
				{
					// 失敗時の処理
					Log.e("AkihabaraActivity", "showAdIconList Error: " + error);
				}
			}); 
			
			// アプリ離脱（オプション）
			iconListView.setOnLeaveApplicationListener(new AdUi.OnLeaveApplicationListener() {
				
				@Override
				public void onLeaveApplication(AdUi ad) {
				}
			});
		}
		iconListView.loadAd();
	}
	
	/**
	 * AdIconList非表示処理
	 */
	private void hideAdIconList(){
		// Detaches the view but keeps the instance, so showAdIconListView reuses it.
		if(iconListView != null){
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_outside);
			layout.removeView(iconListView);
		}
	}
}

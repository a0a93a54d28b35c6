/*
 * Shows the album screen: a gallery of stage pictures built from saved progress, a page indicator
 * that follows the selection, arrow buttons that step through the pictures, and a back button that
 * closes the screen. onCreate reads the current stage and the cleared flag from shared
 * preferences. It turns them into a list of Idle entries and hands that list to AlbumAdapter. An
 * icon ad loader is created in onCreate, loaded on a background thread at each resume and stopped
 * in onStop.
 */
package jp.lorvavo.nagisa.android.polygongirl.ui.album;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import com.ralnevan.android.ad.AdError;
import com.ralnevan.android.ad.AdIconListView;
import com.ralnevan.android.ad.AdUi;

import java.util.ArrayList;
import java.util.List;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatIconAdLoader;
import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.common.PreferenceKey;
import jp.lorvavo.nagisa.android.polygongirl.model.Idle;
import jp.lorvavo.nagisa.android.polygongirl.ui.common.BaseFragmentActivity;
import jp.lorvavo.nagisa.android.polygongirl.util.common.SharedPreferencesCompat;
import jp.lorvavo.nagisa.android.polygongirl.view.GalleryPageIndicator;

public class AlbumActivity extends BaseFragmentActivity {

	/**
	 * Created with the activity on the main thread, so posted tasks run there; it is used only to
	 * delay attaching the gallery's selection listener.
	 */
	private Handler handler = new Handler();
	/**
	 * Created lazily by showAdIconListView and kept for later loads; hideAdIconList takes it out
	 * of the layout but keeps the instance.
	 */
	private AdIconListView iconListView;
	/**
	 * Built in onCreate, loaded in onResume and stopped in onStop; the lifecycle order guarantees
	 * it exists before either of the other two uses it.
	 */
	GameFeatIconAdLoader gameFeatIconLoader;

		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);

		    // アニメーション間隔を定義
			gameFeatIconLoader = new GameFeatIconAdLoader();
		    gameFeatIconLoader.setRefreshInterval(100);
		                    
		              
		// 戻るボタン
		final Button backButton = (Button)findViewById(R.id.album_back);
		// A touch listener rather than a click listener, so the press animation starts when the
		// finger goes down and the screen closes when it lifts.
		backButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// On ACTION_DOWN the button grows from 70% to full size around its centre over 400
				// ms and keeps the final frame; returning false lets the button still handle the
				// touch itself.
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					Button btn = (Button)findViewById(R.id.album_back);
					ScaleAnimation scaleAnime = new ScaleAnimation(0.7f, 1f, 0.7f, 1f, btn.getWidth() / 2, btn.getHeight() / 2);
					scaleAnime.setDuration(400);
					scaleAnime.setFillAfter(true);
					scaleAnime.startNow();
					btn.startAnimation(scaleAnime);
				}
				else if (e.getAction() == MotionEvent.ACTION_UP) {
					// Runs on the ACTION_UP of the gesture even if the finger has moved off the
					// button; returning true consumes the event.
					finish();
					return true;
				}
				return false;
			}
		});

		// アルバムギャラリー
		final Gallery gallery = (Gallery) findViewById(R.id.album_gallery);
		final List<Idle> idles = new ArrayList<Idle>();
		// With the defaults on first launch (stage 1, not cleared), the gallery shows one picture
		// and nine placeholders.
		SharedPreferences preference = SharedPreferencesCompat.getSharedPreferences(this, PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);
		final int currentStage = preference.getInt(PreferenceKey.CURRENT_STAGE, 1);
		final boolean isCleared = preference.getBoolean(PreferenceKey.IS_CLEARED, false);
		// The condition reads (isCleared && cnt <= 10) || cnt <= currentStage. The loop ends only
		// through the else branch. Stages from the first locked one up to 10 get Idle.question.
		// E.g. currentStage 3, not cleared: three Idle entries plus seven placeholders for stages 4
		// to 10.
		for (int cnt = 1; ; ++cnt) {
			if (isCleared && cnt <= 10 || cnt <= currentStage) {
				idles.add(new Idle(this, cnt));
			} else {
				for (int cnt2 = cnt; cnt2 <= 10; ++cnt2) {
					idles.add(Idle.question);
				}
				break;
			}
		}

		final AlbumAdapter galleryAdapter = new AlbumAdapter(this, idles);
		gallery.setAdapter(galleryAdapter);

		// ページインジケータ
		final GalleryPageIndicator indicator = (GalleryPageIndicator) findViewById(R.id.album_indicator);
		// Sized once from the adapter count; the shown code never changes the list afterwards.
		indicator.setSize(gallery.getCount());
		// The selection listener is attached only after 500 ms, so selections made before then do
		// not move the indicator.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
						// requestLayout and invalidate make the indicator remeasure and redraw for
						// the new position.
						indicator.setPosition(position);
						indicator.requestLayout();
						indicator.invalidate();
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
						// do nothing
					}
				});
			}
		}, 500);

		// ボタンで方向指定
		final Button toleft = (Button) findViewById(R.id.album_toleft);
		final Button toright = (Button) findViewById(R.id.album_toright);
		toleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stops at position 0; setSelection with true animates the move one page to the
				// left.
				int pos = gallery.getSelectedItemPosition();
				if (pos != 0) {
					gallery.setSelection(--pos, true);
				}
			}
		});
		toright.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stops at the last index, count - 1, so the right arrow never selects past the
				// end.
				int pos = gallery.getSelectedItemPosition();
				if (pos != gallery.getCount() - 1) {
					gallery.setSelection(++pos, true);
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Starts a new thread on every resume; earlier threads are not tracked, so each resume
		// starts another load.
		new Thread(new Runnable() {
	        public void run() {
	        	gameFeatIconLoader.loadAd(AlbumActivity.this);
	        }
		}).start();
	}

	@Override
	protected void onStop() {
		// Runs after the base class's onStop, which has already stopped analytics tracking.
		super.onStop();
		
        //stopAD
        gameFeatIconLoader.stopAd();
	}
	
	/**
	 * アイコン型広告表示.
	 */
	private void showAdIconListView() {
		// The view and its listeners are built only on the first call; later calls only request a
		// new ad.
		if (iconListView == null) {
		    iconListView = new AdIconListView(this, AdUi.FrameId.A);
		    
		    final AlbumActivity activity = this;
		    iconListView.setOnReceiveAdListener(new AdUi.OnReceiveAdListener() {
				@Override
				public void onReceiveAd(AdUi ad) {
					// The arrived ad view is added to the album's root layout at full width,
					// pinned to the bottom, with a height supplied by the ad library.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AdIconListView.getHeightPixels(activity));
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					final RelativeLayout baseLayout = (RelativeLayout)findViewById(R.id.activity_album);
					baseLayout.addView(iconListView, params);
				}
				@Override
				public void onFailedToReceiveAd(AdUi ad, AdError error) {
					// On failure the error is only logged and nothing is added to the layout.
					Log.e("AlbumActivity", "showAdIconList Error: " + error);
				}
		    });
		    iconListView.setOnLeaveApplicationListener(new AdUi.OnLeaveApplicationListener() {
				@Override
				public void onLeaveApplication(AdUi ad) {
				}
		    });
		}
		iconListView.loadAd();
	}

	/**
	 * アイコン型広告を消す.
	 */
	private void hideAdIconList() {
		// Does nothing if no view was ever created; the removed view is kept, so the next
		// showAdIconListView reuses it.
		if (iconListView != null) {
			final RelativeLayout baseLayout = (RelativeLayout)findViewById(R.id.activity_album);
			baseLayout.removeView(iconListView);
		}
	}

}

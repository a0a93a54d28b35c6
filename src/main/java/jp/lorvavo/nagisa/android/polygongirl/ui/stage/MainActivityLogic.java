/*
 * Wires the stage's five navigation buttons and updates the idol status views for MainActivity. It
 * holds the activity only through a WeakReference, so listeners on a screen that has been
 * collected return without acting. Every touch is ignored while the idol is evolving. Otherwise a
 * press scales the button up from 70 percent, and a release starts the matching screen for a
 * result or opens the GameFeat screen. MainActivity calls refreshIdleData and showEnding from its
 * handler.
 */
package jp.lorvavo.nagisa.android.polygongirl.ui.stage;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.model.Idle;
import jp.lorvavo.nagisa.android.polygongirl.ui.akihabara.AkihabaraActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.album.AlbumActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.pr.AdvertiseActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.settings.SettingActivity;
import jp.lorvavo.nagisa.android.polygongirl.view.AutoScaleTextView;

/**
 * MainActivity用の画面ロジック
 */
public class MainActivityLogic {

	private WeakReference<MainActivity> reference;

	/**
	 * These request codes come back to MainActivity.onActivityResult.
	 */
	static final int REQUEST_AKIHABARA = 0x201;
	static final int REQUEST_ALBUM = 0x202;
	static final int REQUEST_SETTING = 0x203;

	/**
	 * 各種ボタンをセットアップするコンストラクタ
	 *
	 * @param activity
	 *            メインアクティビティ
	 */
	public MainActivityLogic(MainActivity activity) {
		super();
		reference = new WeakReference<MainActivity>(activity);
		Button[] buttons = new Button[] { (Button) activity.findViewById(R.id.main_nav_akihabara),
				(Button) activity.findViewById(R.id.main_nav_album), (Button) activity.findViewById(R.id.main_nav_pr),
				(Button) activity.findViewById(R.id.main_nav_setting),
				(Button) activity.findViewById(R.id.gamefeat_outside) };

		for (Button button : buttons) {
			button.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, final MotionEvent event) {
					MainActivity activity = reference.get();

					if (activity == null)
						return false;

					// While the evolution runs, touches return at once with no animation and no
					// navigation.
					if (activity.isShinka())
						return false;

					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						Button btn = (Button) activity.findViewById(v.getId());
						// Grows from 0.7 to full size over 250 ms around the button centre, and
						// fillAfter keeps the full size. Integer division sets the pivot, so a 101
						// px wide button pivots at 50 px.
						ScaleAnimation scaleAnime = new ScaleAnimation(0.7f, 1f, 0.7f, 1f, (float) (btn.getWidth() / 2),
								(float) (btn.getHeight() / 2));
						scaleAnime.setDuration(250);
						scaleAnime.setFillAfter(true);
						scaleAnime.startNow();
						btn.startAnimation(scaleAnime);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						Class<?> target = null;
						int requestCode = 0;
						switch (v.getId()) {
						case R.id.main_nav_akihabara:
							target = AkihabaraActivity.class;
							requestCode = REQUEST_AKIHABARA;
							break;
						case R.id.main_nav_album:
							target = AlbumActivity.class;
							requestCode = REQUEST_ALBUM;
							break;
						case R.id.main_nav_pr:
							// The PR screen is started with request code 0.
							target = AdvertiseActivity.class;
							break;
						case R.id.main_nav_setting:
							target = SettingActivity.class;
							requestCode = REQUEST_SETTING;
							break;
						case R.id.gamefeat_outside:
							// This case leaves target null, so no activity is started below.
							GameFeatAppController.show(activity);
							break;
						default:
							break;
						}

						if (target != null) {
							Intent intent = new Intent(activity, target);
							activity.startActivityForResult(intent, requestCode);
						}

						// Only the release is consumed; the press and other actions return false
						// so the button's own touch handling still gets them.
						return true;

					}

					return false;
				}
			});
		}
	}

	/**
	 * アイドル情報の表示を更新する。
	 *
	 * @param idle
	 *            アイドル情報
	 */
	public void refreshIdleData(Idle idle) {
		Activity activity = reference.get();
		if (activity != null) {
			AutoScaleTextView text = (AutoScaleTextView) activity.findViewById(R.id.main_idle_name);
			TextView gage_text = (TextView) activity.findViewById(R.id.main_idle_gage_text);
			ProgressBar gage = (ProgressBar) activity.findViewById(R.id.main_idle_gage);
			text.setText(idle.getNameId());
			// The gauge maximum comes from an integer resource. For example, with current money 30
			// and a resource value of 100, the bar shows 30 of 100 and R.string.main_gage is
			// formatted with 30 and 100.
			int total = activity.getResources().getInteger(idle.getMoneyId());
			gage_text.setText(activity.getString(R.string.main_gage, idle.getCurrentMoney(), total));
			gage.setMax(total);
			gage.setProgress(idle.getCurrentMoney());
			// Layout and redraw are requested for each view that changed.
			text.requestLayout();
			text.invalidate();
			gage_text.requestLayout();
			gage_text.invalidate();
			gage.requestLayout();
			gage.invalidate();
		}
	}

	public void showShinkaShareDialog() {
	}

	/**
	 * ここでEndingActivityを表示する。
	 */
	public void showEnding() {
		MainActivity a = reference.get();
		a.showEnding();
		a.finish();
	}

}

/*
 * Plays the ending story on a surface and then returns to the stage screen. onCreate first resets
 * the saved stage progress and marks the game cleared. It then hands the surface to
 * StorySurfaceLogic in ending mode, along with the idol position passed in the starting intent.
 * When the logic reports the end, the callback opens MainActivity and closes this screen.
 */
package jp.lorvavo.nagisa.android.polygongirl.ui.story;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceView;

import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.common.PreferenceKey;
import jp.lorvavo.nagisa.android.polygongirl.ui.common.BaseFragmentActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainActivity;
import jp.lorvavo.nagisa.android.polygongirl.util.common.SharedPreferencesCompat;

public class EndingActivity extends BaseFragmentActivity {

	StorySurfaceLogic logic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story);

		//ステージ状況の初期化
		final SharedPreferences pref = SharedPreferencesCompat.getSharedPreferences(this, PreferenceKey.PREFERENCE_NAME, MODE_PRIVATE);
		// commit writes synchronously, so the reset progress is stored before the ending starts:
		// stage 1, every counter zero and the cleared flag set.
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(PreferenceKey.CURRENT_STAGE, 1);
		editor.putInt(PreferenceKey.NUM_TOTAL_CAPTURED, 0);
		editor.putInt(PreferenceKey.NUM_FAN_ON_STAGE, 0);
		editor.putInt(PreferenceKey.NUM_50FAN_ON_STAGE, 0);
		editor.putBoolean(PreferenceKey.IS_CLEARED, true);
		editor.commit();

		SurfaceView surface = (SurfaceView)findViewById(R.id.opening_surface);
		logic = new StorySurfaceLogic(this, surface, callback, R.drawable.bg_ed, R.drawable.font_ed);

		//渡された位置に右向きのアイドル画像を表示する
		RectF rect = getIntent().getExtras().getParcelable("idol_rect");
		logic.setEndingMode(rect);
	}

	private StorySurfaceLogic.Callback callback = new StorySurfaceLogic.Callback() {
		@Override
		public void onFinish() {

			Intent intent = new Intent(EndingActivity.this, MainActivity.class);
			startActivity(intent);
			finish();

		}
	};

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
	
    @Override
	protected void onPause() {
		super.onPause();
        overridePendingTransition(0, 0);
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        /* 戻るボタンを無効にするためにtrueを返す */
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return true;
    }
    return false;
  }
}

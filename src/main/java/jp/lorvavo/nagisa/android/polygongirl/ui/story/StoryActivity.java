/*
 * Shows the opening story, then moves on to the tutorial on first boot or to the stage screen
 * otherwise. StorySurfaceLogic draws the story and calls the callback when it ends by itself. The
 * skip button instead stops the drawing thread and calls the same callback directly, so both paths
 * lead to the same next screen.
 */
package jp.lorvavo.nagisa.android.polygongirl.ui.story;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;

import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.common.PreferenceKey;
import jp.lorvavo.nagisa.android.polygongirl.ui.common.BaseFragmentActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.howto.HowToUseActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainActivity;
import jp.lorvavo.nagisa.android.polygongirl.util.common.SharedPreferencesCompat;

public class StoryActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_story);
		SurfaceView surface = (SurfaceView)findViewById(R.id.opening_surface);
		final StorySurfaceLogic logic = new StorySurfaceLogic(this, surface, callback, R.drawable.bg_op, R.drawable.font_op);

		ImageButton skip = (ImageButton)findViewById(R.id.opening_skip);

		//skipボタン
		skip.setVisibility(View.VISIBLE);
		skip.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// On press the button grows from 70% to full size around its center over 400 ms,
				// and setFillAfter keeps it at full size. Returning false lets the button's own
				// touch handling take the press.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					ImageButton btn = (ImageButton) findViewById(R.id.opening_skip);
					ScaleAnimation scaleAnime = new ScaleAnimation(
							0.7f, 1.0f, 0.7f, 1.0f,
							btn.getWidth()/2, btn.getHeight()/2);
					scaleAnime.setDuration(400);
					scaleAnime.setFillAfter(true);
					scaleAnime.startNow();
					btn.startAnimation(scaleAnime);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					// forceFinish joins the drawing thread, so the loop has stopped before the
					// callback runs.
					logic.forceFinish();
					callback.onFinish();
					return true;
				}
				return false;
			}
		});
	}

	private StorySurfaceLogic.Callback callback = new StorySurfaceLogic.Callback() {
		@Override
		public void onFinish() {

			SharedPreferences pref = SharedPreferencesCompat.getSharedPreferences(StoryActivity.this, PreferenceKey.PREFERENCE_NAME, MODE_PRIVATE);
			Intent intent;
			// The flag defaults to true, so a missing value counts as the first boot and opens
			// HowToUseActivity. CLEAR_TOP removes any activities above an existing instance of the
			// target in the task.
			if(pref.getBoolean(PreferenceKey.IS_FIRST_BOOT, true)){
				intent = new Intent(StoryActivity.this, HowToUseActivity.class);
			}
			else{
				intent = new Intent(StoryActivity.this, MainActivity.class);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();

		}
	};
}

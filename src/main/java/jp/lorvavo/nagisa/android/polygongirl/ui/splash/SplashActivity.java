/*
 * Shows the splash layout, starts the SDKs, reports the launch to the ad tracker and, 4000 ms
 * after each onStart, routes to the next screen and finishes. The launch report's callback and the
 * delayed router share isBrowserLaunched. When the report asks for browser tracking, the callback
 * opens the URL, sets the flag and finishes the splash. The router reads the first-boot
 * preference, which MainActivity clears, to choose between the story and the main stage.
 */
package jp.lorvavo.nagisa.android.polygongirl.ui.splash;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ralnevan.android.ad.AdError;
import com.ralnevan.android.ad.AdEventReporter;
import com.dorravan.polygongirl.starter.SdkStarter;
import com.dorravan.polygongirl.module.ModuleStarter;

import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.common.PreferenceKey;
import jp.lorvavo.nagisa.android.polygongirl.ui.common.BaseFragmentActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.story.StoryActivity;
import jp.lorvavo.nagisa.android.polygongirl.util.common.SharedPreferencesCompat;

public class SplashActivity extends BaseFragmentActivity {
	/**
	 * Written only by the launch-report callback and read by the delayed router, where it matters
	 * only while the first-boot flag is still true.
	 */
	boolean isBrowserLaunched = false;
	Handler handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// SDKの処理開始
		SdkStarter.start(this);
		ModuleStarter.start(this);
		Crashlytics.start(this);

		setContentView(R.layout.activity_splash);

		// The result comes back through the callback, so a browser hand-off changes routing only
		// if it arrives before the 4000 ms delay set in onStart runs out.
		AdEventReporter reporter = new AdEventReporter(this);

		// 広告からの起動だったら、遷移させる処理の記述
		reporter.sendLaunchEvent(new AdEventReporter.OnSendLaunchEventComplete() {
			@Override
			public void onSuccess(boolean isBrowserAdTrackingNeeded, String browserAdTrackingUrl) {
				if (isBrowserAdTrackingNeeded) {
					isBrowserLaunched = true;

					// ブラウザを起動して遷移
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(browserAdTrackingUrl));
					startActivity(intent);

					SplashActivity.this.finish();
				}
			}

			@Override
			public void onError(AdError error) {
				Log.e("SplashActivity", "sendAdLaunchEvent Error: " + error);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		final SharedPreferences pref = SharedPreferencesCompat.getSharedPreferences(this, PreferenceKey.PREFERENCE_NAME,
				Context.MODE_PRIVATE);

		// Posted on every onStart and dropped in onStop, so only the splash on screen routes.
		handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent intent = null;
				// 初回起動の場合
				if (pref.getBoolean(PreferenceKey.IS_FIRST_BOOT, true) && isBrowserLaunched == false) {
					intent = new Intent(SplashActivity.this, StoryActivity.class);
				} else if (pref.getBoolean(PreferenceKey.IS_FIRST_BOOT, true) == false) {
					// 初回起動でない場合
					intent = new Intent(SplashActivity.this, MainActivity.class);
				}

				if (intent != null)
					startActivity(intent);
				finish();
			}
		}, 4000);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// handler is always set here because onStart runs before onStop.
		handler.removeCallbacksAndMessages(null);
	}

}

/*
 * Hosts the game stage: a full-screen SurfaceView driven by MainSurfaceLogic, navigation buttons
 * wired by MainActivityLogic, the share dialog and the ad slots. The handler is handed to
 * MainSurfaceLogic in initGame and turns incoming messages into UI work, including the evolution
 * flag that MainActivityLogic reads to lock its buttons. The ending runs from MESSAGE_SHOW_ENDING
 * through MainActivityLogic.showEnding to showEnding here, which starts EndingActivity with
 * request 256 and sets isEnding so that onPause fades. onCreate also clears the first-boot
 * preference, so later splash launches route straight here.
 */
package jp.lorvavo.nagisa.android.polygongirl.ui.stage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ralnevan.android.ad.AdError;
import com.ralnevan.android.ad.AdIconListView;
import com.ralnevan.android.ad.AdPopupDialog;
import com.ralnevan.android.ad.AdUi;

import java.util.Random;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatIconAdLoader;
import jp.lorvavo.nagisa.ad.NagisaAd;
import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.common.PreferenceKey;
import jp.lorvavo.nagisa.android.polygongirl.model.Idle;
import jp.lorvavo.nagisa.android.polygongirl.model.SiteIdle;
import jp.lorvavo.nagisa.android.polygongirl.ui.common.BaseFragmentActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.story.EndingActivity;
import jp.lorvavo.nagisa.android.polygongirl.util.common.SharedPreferencesCompat;
import jp.lorvavo.nagisa.android.polygongirl.util.share.ShinkaShareMenuDialogFragment;

/**
 * ゲームのメインActivity
 */
public class MainActivity extends BaseFragmentActivity {

	private static final String TAG = "MainActivity";
	private SurfaceView mainView;
	private MainSurfaceLogic logic;
	/**
	 * Replaced in initGame from the current MainSurfaceLogic; showEnding passes its mover to
	 * EndingActivity.
	 */
	private SiteIdle siteIdol;
	private MainActivityLogic activityLogic;

	// 広告アイコン一覧表示用
	private AdIconListView iconListView;
	// 広告ポップアップダイアログ表示用
	private AdPopupDialog popupDialog;

	/**
	 * These are the msg.what codes that the handler below dispatches; any other code goes to the
	 * default Handler handling.
	 */
	public static final int MESSAGE_IDLE_INFO_REFRESH = 1;
	public static final int MESSAGE_SHOW_ENDING = 2;
	protected static final int MESSAGE_SHOW_SHINKAGO_DIALOG = 3;
	public static final int MESSAGE_IDOL_START_SHINKA = 4;
	public static final int MESSAGE_IDOL_END_SHINKA = 5;

	/**
	 * Changed only by the START_SHINKA and END_SHINKA messages; while it is true,
	 * MainActivityLogic's buttons ignore touches.
	 */
	private boolean isShinka = false;
	private boolean isEnding;
	GameFeatIconAdLoader gameFeatIconLoader;

	/**
	 * Created during field initialization on the activity's thread, so handleMessage runs there.
	 * It uses activityLogic, which initGame in onCreate sets up.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_IDLE_INFO_REFRESH:
				// For this code, msg.obj must be an Idle.
				activityLogic.refreshIdleData((Idle) msg.obj);
				break;
			case MESSAGE_SHOW_ENDING:
				activityLogic.showEnding();
				break;
			case MESSAGE_SHOW_SHINKAGO_DIALOG:
				showShareMenuDialog();
				break;
			case MESSAGE_IDOL_START_SHINKA:
				isShinka = true;
				break;
			case MESSAGE_IDOL_END_SHINKA:
				isShinka = false;
				break;
			default:
				super.handleMessage(msg);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// フルスクリーン
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);


		gameFeatIconLoader = new GameFeatIconAdLoader();
		gameFeatIconLoader.setRefreshInterval(100);

		NagisaAd.initAd(this, null, getString(R.string.nagisa_ad_slug));

		SharedPreferences preference = SharedPreferencesCompat.getSharedPreferences(this, PreferenceKey.PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		boolean isFirstBoot = preference.getBoolean(PreferenceKey.IS_FIRST_BOOT, true);
		// The flag is written only while it is still true, so after the first stage visit the
		// splash no longer takes its first-boot branch.
		if (isFirstBoot)
			preference.edit().putBoolean(PreferenceKey.IS_FIRST_BOOT, false).commit();

		mainView = (SurfaceView) findViewById(R.id.main_surface);

		initGame();

		mainView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each touch is offered to the idol and then to the otaku at the same coordinates,
				// and returning false leaves the event unconsumed.
				logic.onTouchIdol(event.getX(), event.getY());
				logic.removeOtaku(event.getX(), event.getY());
				return false;
			}
		});

	}

	public boolean isShinka() {
		return isShinka;
	}

	@Override
	protected void onActivityResult(int req, int res, Intent intent) {
		super.onActivityResult(req, res, intent);

		// 256 is the request code that showEnding uses, so returning from the ending rebuilds the
		// game through initGame.
		if (req == 256) {
			initGame();
		} else if ((req & 0x101) == 0x101 || (req & 0x102) == 0x102) {
			// SNSシェアから戻った場合
			if (intent != null && intent.getExtras() != null) {
				boolean result = intent.getExtras().getBoolean("share_sns_result");
				if (result) {
					// SNSシェアが完了したので、閉じる
					dismissShareMenuDialog();
				}
			}
		} else if (req == MainActivityLogic.REQUEST_AKIHABARA) {
			// アキバから帰ってきた場合を処理
			NagisaAd.loadAndShowAd(this, new String[] { "AKBtoAKS" });
		}
	}

	// 空のBundleのままにしないための回避策
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The marker key is added only when nothing else was saved, so a bundle that already has
		// content is left as it is.
		if (outState.isEmpty()) {
			outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reads the same result key as onActivityResult, for share screens that return with a new
		// intent instead of a result.
		if (intent != null && intent.getExtras() != null) {
			boolean result = intent.getExtras().getBoolean("share_sns_result", false);
			if (result) {
				dismissShareMenuDialog();
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onResume() {
		super.onResume();

		// ----------------------------------------------------
		// 広告アイコン一覧の処理
		// ----------------------------------------------------
		if (iconListView != null) {
			iconListView.onResume();
			if (iconListView.getParent() != null) {
				iconListView.refreshAd();
			}
		}

		// ----------------------------------------------------
		// 広告ポップアップダイアログの処理
		// ----------------------------------------------------
		if (popupDialog != null) {

			// nextInt(6) gives 0 to 5. A hidden popup is shown only on a roll of 0, while a roll
			// of 3, for example, leaves it hidden. A popup that is already showing is refreshed
			// whatever the roll.
			Random rand = new Random( System.currentTimeMillis() + Runtime.getRuntime().freeMemory() );
			int showAdF = rand.nextInt(6);
			popupDialog.onResume();
			// 表示されている状態の場合は広告リフレッシュ
			if (popupDialog.isShowing()) {
				popupDialog.refreshAd();
			} else if (showAdF == 0) {
				// 1/6 の確率で広告を表示する
				popupDialog.show();
			}
		}

		// Each resume starts a new thread to load the icon ad; onStop stops the loader.
		Thread gameFeatThread = new Thread(new Runnable() {
			@Override
			public void run() {
				gameFeatIconLoader.loadAd(MainActivity.this);
			}
		});

		gameFeatThread.start();

	}


	@Override
	protected void onStop() {
		super.onStop();
		gameFeatIconLoader.stopAd();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (iconListView != null) {
			iconListView.onPause();
		}
		if (popupDialog != null) {
			popupDialog.onPause();
		}

		// isEnding is set by showEnding and cleared here, so only the move to the ending fades.
		if (isEnding) {
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			isEnding = false;
		}
	}

	public void showEnding() {
		Intent intent = new Intent(this, EndingActivity.class);
		intent.putExtra("idol_rect", siteIdol.getMover());
		startActivityForResult(intent, 256);

		// Set after the ending starts, so the onPause that follows applies the fade; onPause then
		// resets it.
		isEnding = true;
	}

	private void initGame() {
		// The previous logic is finished before a new one takes mainView, so only one drives the
		// surface. The new MainActivityLogic re-registers the button listeners.
		if (logic != null) {
			logic.finish();
			logic = null;
		}
		logic = new MainSurfaceLogic(this, handler, mainView);
		siteIdol = logic.getIdol();
		activityLogic = new MainActivityLogic(this);
	}

	/**
	 * shareMenuDialogを表示する
	 */
	protected void showShareMenuDialog() {
		final FragmentManager manager = getSupportFragmentManager();
		final ShinkaShareMenuDialogFragment dialog = new ShinkaShareMenuDialogFragment();

		// Posted so the dialog is shown after the current message finishes. If the screen has
		// saved its state by then, show throws IllegalStateException and the dialog is dropped.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					dialog.show(manager, "sns_share_dialog");
				} catch (IllegalStateException e) {

				}
			}
		});
	}

	private void dismissShareMenuDialog() {
		FragmentManager manager = getSupportFragmentManager();
		// Looked up by the same tag that showShareMenuDialog shows it under.
		DialogFragment dialog = (DialogFragment) manager.findFragmentByTag("sns_share_dialog");
		try {
			// Nothing is there to close if the dialog was already closed.
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (IllegalStateException e) {

		}
	}

	// ================================================================
	// ここから広告ロジック関連の実装
	// ================================================================

	/**
	 * アイコン広告一覧を表示する。
	 */
	private void showAdIconListView() {
		// アイコン広告一覧処理の初期化
		if (iconListView == null) {

			// Built once and kept; later calls only reload the ad.
			iconListView = new AdIconListView(this, AdUi.FrameId.A);
			final MainActivity mainActivity = this;
			iconListView.setOnReceiveAdListener(new AdUi.OnReceiveAdListener() {
				@Override
				public void onReceiveAd(AdUi ad) {
					// The list goes into the root layout only once an ad arrives, along the bottom
					// edge and at the height AdIconListView reports.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							AdIconListView.getHeightPixels(mainActivity));
					// 画面下部に表示する
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

					RelativeLayout main = (RelativeLayout) findViewById(R.id.activity_main);
					main.addView(iconListView, params);
				}

				@Override
				public void onFailedToReceiveAd(AdUi ad, AdError error) {
					Log.e(TAG, "showAdIconList Error: " + error);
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
	 * アイコン広告一覧リストビューを非表示にする。
	 */
	private void hideAdIconList() {
		if (iconListView != null) {
			// The view object is kept after removal, so showAdIconListView can reuse it.
			RelativeLayout main = (RelativeLayout) findViewById(R.id.activity_main);
			main.removeView(iconListView);
		}
	}

	/**
	 * 広告ポップアップダイアログを表示する。
	 */
	private void showAdPopupDialog() {
		if (popupDialog == null) {
			// Built once; each received ad shows the popup, and onResume may show it again.
			popupDialog = new AdPopupDialog(this, AdUi.FrameId.B);
			popupDialog.setOnReceiveAdListener(new AdUi.OnReceiveAdListener() {
				@Override
				public void onReceiveAd(AdUi ad) {
					popupDialog.show();
				}

				@Override
				public void onFailedToReceiveAd(AdUi ad, AdError error) {
					Log.e(TAG, "showAdPopupDialog Error: " + error);
				}
			});

			popupDialog.setOnLeaveApplicationListener(new AdUi.OnLeaveApplicationListener() {
				@Override
				public void onLeaveApplication(AdUi ad) {
				}
			});
		}

		popupDialog.loadAd();
	}
}

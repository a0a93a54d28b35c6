/*
 * Common base for the app's screens. It reports screen views and activity start and stop to Google
 * Analytics, registers for push notifications and listens for push broadcasts, and pays out ad
 * rewards on resume. Receivers are registered in onCreate and onResume and removed in onPause.
 * Push events arrive as intent extras; checkMessage inspects them and resetIntentValues clears
 * them from the activity's current intent. Rewards consumed on resume are added to a saved counter
 * and announced with AlertDialogFragment.
 */
package jp.lorvavo.nagisa.android.polygongirl.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.List;

import jp.lorvavo.nagisa.ad.NagisaAd;
import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.common.PreferenceKey;
import jp.lorvavo.nagisa.android.polygongirl.util.common.SharedPreferencesCompat;
import jp.lorvavo.nagisa.android.polygongirl.util.lifecycle.LifecycleCallbacksSupportFragmentActivity;

public class BaseFragmentActivity extends LifecycleCallbacksSupportFragmentActivity {
	
	/**
	 * Category and action strings for sendAnalyticsEvent; they are sent as they stand in the event
	 * data.
	 */
	public static final String CATEGORY_UI_TWEET = "twitter";
	public static final String CATEGORY_UI_FACEBOOK = "facebook";
	public static final String CATEGORY_BUY_ITEM = "buy";
	
	public static final String ACTION_TWEET_AFTER_SHINKA = "twitter_tweet_after_shinka";
	public static final String ACTION_POST_FACEBOOK_AFTER_SHINKA = "post_facebook_after_shinka";
	public static final String ACTION_TWEET_FROM_ALBUM = "twitter_tweet_from_album";
	public static final String ACTION_POST_FACEBOOK_FROM_ALBUM = "post_facebook_from_album";
	public static final String ACTION_POST_LINE_FROM_ALBUM = "post_line_from_album";

	/* Pushwoosh */
	private BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
		// Registration result broadcasts go through the same extra checks as launch intents.
		@Override
		public void onRegisterActionReceive(Context context, Intent intent) {
			checkMessage(intent);
		}
		
	};
	
	/**
	 * Receives pushed messages and passes the payload from the pw_data_json_string extra to
	 * showMessage.
	 */
	private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
		@Override
		protected void onMessageReceive(Intent intent) {
			showMessage("push message is " + intent.getExtras().getString("pw_data_json_string"));
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// GA
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		// The screen name is the runtime class name, so each subclass is reported as its own
		// screen; the view hit is sent before super.onCreate runs.
		easyTracker.set("&cd", getClass().getName());
		easyTracker.send(MapBuilder.createAppView().build());

		// 各Activity共通処理
		super.onCreate(savedInstanceState);
		
		registerReceivers();

		// Pushwoosh
		PushManager pushManager = PushManager.getInstance(this);
		
		// Asks the push library to register the device each time any subclass screen is created.
		pushManager.registerForPushNotifications();

		// Handles a push event carried by the launch intent.
		checkMessage(getIntent());
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    
	    // GA
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
	    // The analytics stop is recorded before super.onStop, the reverse of the order used in
	    // onStart.
	    EasyTracker.getInstance(this).activityStop(this);
	    
	    super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Pairs with unregisterReceivers in onPause, so push broadcasts are listened for again
		// each time the screen returns.
		registerReceivers();
		
		// Each returned string is parsed as a whole number and summed, e.g. ["3", "2"] adds 5; a
		// null list, or a sum of zero or less, changes nothing, and a non-numeric entry throws
		// NumberFormatException.
		List<String> indexLst = NagisaAd.consumeReward();
		if (indexLst != null) {
			int presentOtaku = 0;
			for(String index: indexLst) {
				presentOtaku += Integer.parseInt(index);
			}
			if (presentOtaku > 0) {
				// ギフト
				SharedPreferences pref = SharedPreferencesCompat.getSharedPreferences(this, PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);
				// Reads the counter, adds the reward and commits synchronously before the dialog
				// is shown.
				pref.edit().putInt(PreferenceKey.NUM_50FAN_ON_STAGE, pref.getInt(PreferenceKey.NUM_50FAN_ON_STAGE, 0) + presentOtaku)
						.commit();
				FragmentManager manager = getSupportFragmentManager();
			    AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
			    // The fragment is tagged with its class name in the fragment manager.
			    alertDialogFragment.show(manager, alertDialogFragment.getClass().getName());
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceivers();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// setIntent first makes getIntent return the new intent, so the resetIntentValues call
		// inside checkMessage clears the extra from it; an empty intent then replaces it, so later
		// getIntent calls see no push extras.
		setIntent(intent);
		
		checkMessage(intent);
		
		setIntent(new Intent());
	}
	
	/**
	 * Sends one analytics event; the constants above supply the category and action values.
	 */
	public void sendAnalyticsEvent(String category, String action, String label, Long value) {
		EasyTracker.getInstance(this).send(MapBuilder.createEvent(category, action, label, value).build());
	}

	
	/**
	 * Tests the extras in a fixed order and handles only the first one present; a null intent is
	 * ignored, and resetIntentValues runs for any intent that is not null.
	 */
	private void checkMessage(Intent intent) {
		if (null != intent) {
			if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
				showMessage("push message is " + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
			} else if (intent.hasExtra("REGISTER_EVENT")) {
				showMessage("register");
			} else if (intent.hasExtra("UNREGISTER_EVENT")) {
				showMessage("unregister");
			} else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
				showMessage("register error");
			} else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
				showMessage("unregister error");
			}
			resetIntentValues();
		}
	}

	/**
	 * Works on getIntent rather than on the intent passed to checkMessage, and, like checkMessage,
	 * removes only the first matching extra.
	 */
	private void resetIntentValues() {
		Intent mainAppIntent = getIntent();

		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		}

		setIntent(mainAppIntent);
	}


	private void showMessage(String message) {
	}	

	public void registerReceivers() {
		// Both action names start with the app's package name, so only broadcasts using that
		// prefix match.
		IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");

		registerReceiver(mReceiver, intentFilter);

		registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + "."
				+ "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
	}

	public void unregisterReceivers() {
		// Unregister receivers on pause
		try {
			// Each unregister call is wrapped on its own, so the exception thrown for a receiver
			// that is not registered does not stop the other receiver from being removed.
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			// pass
		}

		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			// pass
		}
	}
	
	// Dialog を表示するためだけのFragment.
	public static class AlertDialogFragment extends DialogFragment {
		/**
		 * A public static class, so the fragment can be rebuilt when the activity is recreated; the
		 * dialog is built with the activity it is attached to as its context.
		 */
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setMessage(R.string.nagisa_ad_reward_finish);
	        // OK only dismisses the dialog; the reward was already saved in onResume.
	        builder.setPositiveButton(R.string.common_button_label_ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
	        return builder.create();
		}
	};

	
}

/*
 * Handles clicks on the settings buttons for an activity it holds weakly. The sound button flips
 * the stored sound flag, swaps the button image, and starts or stops the background music. The
 * story and how-to buttons open those screens, and the story button also closes settings. The
 * review button opens a URI from resources, and the share button shows a share dialog.
 * SettingActivity calls setSoundSettingText once at creation, so the image matches the stored flag
 * before any toggle.
 */
package jp.lorvavo.nagisa.android.polygongirl.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.common.PreferenceKey;
import jp.lorvavo.nagisa.android.polygongirl.common.SoundManager;
import jp.lorvavo.nagisa.android.polygongirl.ui.howto.HowToUseActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.story.StoryActivity;
import jp.lorvavo.nagisa.android.polygongirl.util.common.SharedPreferencesCompat;
import jp.lorvavo.nagisa.android.polygongirl.util.share.ShareMenuDialogFragment;

public class SettingActivityLogic implements View.OnClickListener {

	/**
	 * Weak so that this listener, which the views keep, does not pin the activity; onClick checks
	 * for null before each use.
	 */
	private WeakReference<SettingActivity> reference;

	public SettingActivityLogic(SettingActivity activity) {
		reference = new WeakReference<SettingActivity>(activity);
	}
	
    /**
     * Shows the opposite of the stored flag, stores that opposite, then plays or stops music by
     * the new value. For example, stored true gives the off image, stores false, and stops the
     * music.
     */
    public void toggleSoundSetting(SettingActivity activity) {
    	SharedPreferences preference = 
    				SharedPreferencesCompat.getSharedPreferences(activity, PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);
    	// サウンドONOFFボタン
    	setSoundSettingText(activity, !preference.getBoolean(PreferenceKey.SOUND, true));
    	
    	// 保存データ
    	SharedPreferences.Editor editor = preference.edit();
    	// Reads the old value again instead of a local, so image and stored value agree as long as
    	// nothing writes between the two reads.
    	editor.putBoolean(PreferenceKey.SOUND, !preference.getBoolean(PreferenceKey.SOUND, true));
		// commit writes synchronously, so the read below already sees the flipped value.
		editor.commit();
		
		// サウンド
		SoundManager soundManager = SoundManager.getInstance();
		if (preference.getBoolean(PreferenceKey.SOUND, true)) {
			// When the new value is on, the stage1_6 raw track is started.
			soundManager.playBGM(activity, R.raw.stage1_6);
		} else {
			soundManager.stopBGM();
		}
	}
	
    /**
     * Only changes the image: button_set01 for on and button_set00 for off. Nothing is stored
     * here.
     */
    public void setSoundSettingText(SettingActivity activity, boolean isSoundON) {
    	ImageButton sound = (ImageButton) activity.findViewById(R.id.setting_sound);
        int src = isSoundON ?  R.drawable.button_set01 : R.drawable.button_set00;
        sound.setImageResource(src);
        // Asks for a new layout and a redraw so the new image shows at once.
        sound.requestLayout();
        sound.invalidate();
    }

    @Override
    public void onClick(View view) {
	   // Once the activity has been collected, the click is ignored.
	   SettingActivity activity = reference.get();
	   if (activity != null) {
	         Intent intent = null;
	         Class<?> target = null;
	         String url = null;
	         boolean isFinish = false;

	       switch (view.getId()) {
	         case R.id.setting_sound:
	             // Returns early, since sound needs no intent and no finish.
	             toggleSoundSetting(activity);
	        	 return;

	         case R.id.setting_story:
	        	 target = StoryActivity.class;
	        	 // Story replaces this screen: it is started, then this activity is finished.
	        	 isFinish = true;
	        	 
	        	 break;

	         case R.id.setting_how_to_play:
	        	 target = HowToUseActivity.class;
	             break;

	         case R.id.setting_share:
	        	 // Share用のメニューを出す
	        	 showShareMenuDialog();
	        	 // The dialog is shown directly; target and url stay null, so no intent follows.
	        	 break;

	         case R.id.setting_review:
	        	 // Only url is set, so the branch below opens it with ACTION_VIEW rather than an
	        	 // app screen.
	        	 url = activity.getString(R.string.setting_write_review_uri);
	        	 break;

	         default:
	             break;
	       }
           // With a target, any url goes along as the data extra; no case here sets both.
           if (target != null) {
              intent = new android.content.Intent(activity, target);
              if (url != null) {
            	  intent.putExtra("data", url);
              }
           } else if (url != null) {
        	   Uri uri = Uri.parse(url);
        	   intent = new Intent(Intent.ACTION_VIEW, uri);
           }
           
           if (intent != null) {
        	   activity.startActivity(intent);
           }

           // finish comes after startActivity, so the next screen is already requested when this
           // one closes.
           if (isFinish) {
        	   activity.finish();
           }
	   }
	}

    protected void showShareMenuDialog() {
    	SettingActivity activity = reference.get();
    	// The dialog is shown through the support fragment manager under the tag "dialog".
    	FragmentManager manager = activity.getSupportFragmentManager();
    	
    	ShareMenuDialogFragment dialog = new ShareMenuDialogFragment();
    	dialog.show(manager, "dialog");
	}

}

/*
 * Shows the settings screen and wires its buttons. Five buttons share one SettingActivityLogic
 * click listener. The sound button's image is set from the stored sound flag at creation. The back
 * button shrinks and regrows while pressed and closes the screen on release. An ad icon list view
 * is built once, loaded, and pinned to the bottom of the root RelativeLayout only when an ad
 * arrives; it can be removed again.
 */
package jp.lorvavo.nagisa.android.polygongirl.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ralnevan.android.ad.AdError;
import com.ralnevan.android.ad.AdIconListView;
import com.ralnevan.android.ad.AdUi;

import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.common.PreferenceKey;
import jp.lorvavo.nagisa.android.polygongirl.ui.common.BaseFragmentActivity;
import jp.lorvavo.nagisa.android.polygongirl.util.common.SharedPreferencesCompat;

public class SettingActivity extends BaseFragmentActivity{
	/**
	 * Created lazily on the first showAdIconListView call and then reused, so its listeners are
	 * attached only once; hideAdIconList checks it for null because it may never have been built.
	 */
	private AdIconListView iconListView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        
        // One listener instance serves every id below; it holds this activity only through a weak
        // reference, so the views' listener does not keep a destroyed screen alive.
        SettingActivityLogic logic = new SettingActivityLogic(this);
        // Each id must exist in activity_setting, since a null from findViewById would make
        // setOnClickListener throw.
        int[] viewids = { R.id.setting_how_to_play, R.id.setting_review, R.id.setting_share, R.id.setting_sound, R.id.setting_story };
        for(int id : viewids){
        	findViewById(id).setOnClickListener(logic);
        }
        
        SharedPreferences preference = 
        		SharedPreferencesCompat.getSharedPreferences(this, PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Sound counts as on by default, so with no stored value the button shows the on image.
        logic.setSoundSettingText(this, preference.getBoolean(PreferenceKey.SOUND, true));
        
        Button button = (Button) findViewById(R.id.setting_back);
        // A touch listener rather than a click listener: the press starts the grow-back animation
        // and the release closes the screen.
        button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Button btn = (Button)findViewById(R.id.setting_back);
					// Scales from 70% to full size on both axes about the button's centre in
					// pixels, e.g. a 200x80 button pivots at (100, 40).
					ScaleAnimation animation = new ScaleAnimation(0.7f, 1f, 0.7f, 1f, btn.getWidth()/2, btn.getHeight()/2);
					animation.setDuration(400);
					// fillAfter keeps the full-size end state after the 400 ms run.
					animation.setFillAfter(true);
					animation.startNow();
					btn.startAnimation(animation);
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
				    finish();
					// Only the release is consumed; the press and other actions return false and
					// stay with the button's own touch handling.
					return true;
				}
	            return false;
			}
		});
    }

    /**
     * Only passes the result on to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     *  ADOCAのアイコンリストを表示します
     */
    private void showAdIconListView(){
    	// The view and its listeners are made once; later calls go straight to loadAd on the same
    	// view.
    	if(iconListView == null){
    		iconListView = new AdIconListView(this, AdUi.FrameId.A);
    		final Activity activity = this;
    		iconListView.setOnReceiveAdListener(new AdUi.OnReceiveAdListener() {
				@Override
				public void onReceiveAd(AdUi ad) {
					// 広告の表示
			        RelativeLayout.LayoutParams params = 
			        		new RelativeLayout.LayoutParams(
			        				RelativeLayout.LayoutParams.MATCH_PARENT, 
			        				AdIconListView.getHeightPixels(activity));
			        // Full width, the height the ad library reports for this activity, and aligned
			        // to the bottom of the root layout.
			        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			        RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_setting);
			    	// The view joins the layout only on a received ad, so a failed load logs the
			    	// error and leaves the layout unchanged.
			    	layout.addView(iconListView, params);
				}
				@Override
				public void onFailedToReceiveAd(AdUi ad, AdError error) {
		        	// 広告の受信に失敗した際の処理
		        	Log.e("SettingActivity", "showAdIconList Error: " + error);
				}
			});
    		
    		iconListView.setOnLeaveApplicationListener(new AdUi.OnLeaveApplicationListener() {
				@Override
				public void onLeaveApplication(AdUi ad) {
				}
			});
    	}
    	// Runs on every call, so showing again requests a new ad for the existing view.
    	iconListView.loadAd();
    }
    
    /**
     *  ADOCAのアイコンリストを隠します
     */
    private void hideAdIconList(){
    	// Nothing to remove if the view was never created.
    	if(iconListView != null){
	    	RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_setting);
	    	layout.removeView(iconListView);
    	}
    }
}

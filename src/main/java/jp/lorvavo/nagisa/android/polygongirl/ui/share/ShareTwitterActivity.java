/*
 * Lets the user edit a message and post it to Twitter, optionally with a stage picture, behind a
 * progress dialog. On creation it reads the present flag, stage number and message from the intent
 * extras. If no access token is stored, it starts authorization; the result comes back through
 * onNewIntent, whose verifier is exchanged for a token. Upload callbacks dismiss the dialog and
 * post UI work to the handler. A successful post with the present flag adds one to a stored
 * counter and starts MainActivity with a share result, while a failed post allows another try.
 */
package jp.lorvavo.nagisa.android.polygongirl.ui.share;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.InputStream;

import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.common.PreferenceKey;
import jp.lorvavo.nagisa.android.polygongirl.ui.common.BaseFragmentActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainActivity;
import jp.lorvavo.nagisa.android.polygongirl.util.common.SharedPreferencesCompat;
import jp.lorvavo.nagisa.android.polygongirl.util.share.TwitterShare;
import jp.lorvavo.nagisa.android.polygongirl.util.share.callback.ShareCallback;

public class ShareTwitterActivity extends BaseFragmentActivity {

	// Twitterシェア
    private TwitterShare mShareTwitter;
    private EditText mEditText;
    /**
     * True from the first tap until a post fails, so no second upload starts while one is pending
     * or after a success.
     */
    private boolean mPostFlag;
	// マルチスレッド用ハンドラ
    private Handler handler;
    /**
     * Set from the point_present extra. When true, a picture may be attached and a successful post
     * earns the counter.
     */
    private boolean pointPresent = false;
    /**
     * -1 means no picture. If extras exist without share_picture_id, getInt gives 0, which selects
     * stage 0.
     */
    private int sharePictureStage = -1;
    
    /**
     * onCreateメソッド
     * 
     * @param savedInstanceState Bundleオブジェクト
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_twitter);

        // Created on the UI thread, so runnables posted from upload callbacks run there.
        handler = new Handler();

        // フラグ初期化
        mPostFlag = false;

        // Extras are optional; without them the defaults above stay and the message below is
        // empty.
        if (getIntent().getExtras() != null) {
        	pointPresent = getIntent().getExtras().getBoolean("point_present");
        	sharePictureStage = getIntent().getExtras().getInt("share_picture_id");
        }
        
        Button button = (Button) findViewById(R.id.btn_pageback);
        button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Button btn = (Button)findViewById(R.id.btn_pageback);
					ScaleAnimation animation = new ScaleAnimation(0.7f, 1f, 0.7f, 1f, btn.getWidth()/2, btn.getHeight()/2);
					animation.setDuration(400);
					animation.setFillAfter(true);
					animation.startNow();
					btn.startAnimation(animation);
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
				    finish();
					return true;
				}
	            return false;
			}
		});
        
        // Twitterクラスの初期化
        mShareTwitter = new TwitterShare(this);
        // Authorization starts only when no token is stored. The token itself arrives later
        // through onNewIntent.
        if (!TwitterShare.hasAccessToken(this)) {
        	mShareTwitter.startTwitterAuthorize(new ShareCallback() {
				@Override
				public void succeed(int code) {
					// Twitterのアクセストークンの取得
					// マルチスレッドでTwitterの認証を扱うため何もしない
				}
				@Override
				public void failed(int code) {
				}
			});
        }

        String shareMessage = null;
    	if(getIntent().getExtras() == null){
        	shareMessage = "";
        }else{
        	shareMessage = getIntent().getExtras().getString("share_message");
        }
        
        mEditText = (EditText) findViewById(R.id.message);
        mEditText.setText(shareMessage);
        ImageButton btn = (ImageButton) findViewById(R.id.post_button);
        btn.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View view) {
        		// mPostFlag is set below after the first tap, so later taps do not post again
        		// unless that post failed.
        		String text = mEditText.getText().toString();
        		
            	// ツイートの投稿
                if (mShareTwitter != null && !mPostFlag) {
                	// Stays null for a text-only post.
                	InputStream is = null;
                	
                	// A picture goes along only with both a stage number and the present flag,
                	// e.g. stage 3 opens drawable stage3_left.
                	if ((sharePictureStage >= 0) && pointPresent) {
                		int id = getResource(ShareTwitterActivity.this, "drawable", "stage%d_left", sharePictureStage);
                		is = getResources().openRawResource(id);
                	}
                	
                	// ツイートの投稿
                	mShareTwitter.upload(text, is, new ShareCallback() {
						@Override
						public void succeed(int code) {
	    					// ダイアログを閉じる。
	    			        try {
	    						// dismissDialog throws IllegalArgumentException when dialog 0 was
	    						// never shown through showDialog, so that case is ignored.
	    						dismissDialog(0);
		    				} catch (IllegalArgumentException e) {
		    					// なにもしない
		    				}

			    			// The rest shows toasts and starts activities, so it is moved onto the
			    			// handler's thread.
			    			handler.post(new Runnable() {
								@Override
								public void run() {
									if(!pointPresent){
										Toast.makeText(ShareTwitterActivity.this, getString(R.string.twitter_tweet_successed), Toast.LENGTH_LONG).show();
										// Without the present flag, the screen just closes after
										// the toast.
										finish();
									}else{
										// Twitter tweetが成功した場合の送信
										sendAnalyticsEvent(
												CATEGORY_UI_TWEET,
												ACTION_TWEET_AFTER_SHINKA, null, null);

										Toast.makeText(ShareTwitterActivity.this, getString(R.string.twitter_point_get), Toast.LENGTH_LONG).show();
										
										// 50%ファンが追加
										SharedPreferences pref = SharedPreferencesCompat.getSharedPreferences(ShareTwitterActivity.this, 
												PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);
										int num50Fan = pref.getInt(PreferenceKey.NUM_50FAN_ON_STAGE, 0);
										// Adds one to the stored count, which starts from 0 when
										// unset, e.g. 2 becomes 3.
										pref.edit().putInt(PreferenceKey.NUM_50FAN_ON_STAGE, num50Fan+1).commit();
										
										// If MainActivity is already in the task, CLEAR_TOP
										// finishes the activities above it, this one included, and
										// it receives share_sns_result.
										Intent intent = new Intent(ShareTwitterActivity.this, MainActivity.class);
										intent.setFlags(
												Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtra("share_sns_result", true);
										startActivity(intent);
									}
								}
							});
						}
						@Override
						public void failed(int code) {
							// 失敗時、ダイアログを消す
						    try {
								dismissDialog(0);
							} catch (IllegalArgumentException e) {
								// なにもしない
							}
							// A failed post may be tried again.
							mPostFlag = false;
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(ShareTwitterActivity.this, getString(R.string.twitter_tweet_failed), Toast.LENGTH_LONG).show();
								}
							});
						}
					});
                }
                
                // 投稿中ダイアログ表示
            	showDialog(0);

            	// 二重投稿を防ぐためフラグを立てる
                mPostFlag = true;
            }
        });

    }

    /**
     * These lifecycle overrides only call through to the base class.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 他のアクティビティからのIntentを
     * 受け取る
     * @param intent Intentオブジェクト
     */
    @Override
    public void onNewIntent(Intent intent) {
        // ユーザがアプリを許可した際の認可のPINコードを取得
        if ( (intent != null) && (intent.getData() != null) && (intent.getData().toString().startsWith(mShareTwitter.getCallbackUrl()))) {
            // Only URIs starting with the TwitterShare callback URL are handled. Their
            // oauth_verifier parameter is exchanged for an access token, and a missing verifier
            // closes the screen.
            String verifier = intent.getData().getQueryParameter("oauth_verifier");
            if (verifier != null) {
                mShareTwitter.getAccessToken(verifier);
            } else {
            	// 認証に失敗した時は閉じる
            	finish();
            }
        }
    }

    /**
     * 投稿中のダイアログを生成します
     */
    @Override
	protected Dialog onCreateDialog(final int id) {
    	// Every id gets the same spinner dialog, and the only id shown here is 0. It is
    	// cancelable, so the back key can close it.
    	ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getText(R.string.posting_media_text));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true); 

        return progressDialog; 
	}

    private int getResource(final Context context, final String type, final String name, final int stage) {
        // Builds the name with String.format and looks it up in this package; e.g. drawable,
        // stage%d_left and 2 give stage2_left. getIdentifier returns 0 when there is no such
        // resource.
        return context.getResources().getIdentifier(String.format(name, stage), type, context.getPackageName());
    }
}

/*
 * Posts tweets, with or without an image, through twitter4j's ImageUpload, and runs the OAuth
 * sign-in in the browser, keeping the access token in a private SharedPreferences file.
 * startTwitterAuthorize gets a request token and opens its authorization URL. The app then passes
 * the verifier from the callback URL to getAccessToken on the same instance, which needs that
 * request token and stores the token it gets back. Each upload reads the stored token again, posts
 * on an AsyncTask background thread, and reports to a ShareCallback on the main thread before
 * clearing its per-post fields.
 */
package jp.lorvavo.nagisa.android.polygongirl.util.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.InputStream;

import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.util.share.callback.ShareCallback;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;

/**
 * Twitter の投稿フレームワーク
 * 
 */
public class TwitterShare {

	/**
	 * Context used to read and write the token preferences and to start the browser activity.
	 */
	Context mContext;

	File mFile;

	String mTweetText;

	ShareCallback mShareCallback;

	/**
	 * Client built by getTwitterInstance in the constructor; only the OAuth request-token and
	 * access-token calls use it, while uploads build their own configuration.
	 */
	private Twitter mTwitter;
	/**
	 * Set by startTwitterAuthorize and read by getAccessToken; while it is null, getAccessToken
	 * reports ERROR_AUTH_ERROR without calling Twitter.
	 */
	private RequestToken mTwitterRequestToken;

	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	public String twitterShareCallbackUrl;

	/**
	 * The preference file name and the two keys under which storeAccessToken and loadAccessToken
	 * keep the token and its secret.
	 */
	private static final String PREF_NAME = "twitter_access_token";
	private static final String TOKEN = "token";
	private static final String TOKEN_SECRET = "token_secret";

	/**
	 * Receives authorization results, kept apart from mShareCallback so a pending post and a
	 * sign-in report separately.
	 */
	private ShareCallback mTwitterAuthCallback;

	/**
	 * コンストラクタ
	 * 
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public TwitterShare(Context context) {
		this.mContext = context;
		mFile = null;
		mTweetText = "";
		mShareCallback = null;
		// Only a token stored at this moment is set on mTwitter; uploads do not depend on it
		// because they read the preferences themselves.
		mTwitter = getTwitterInstance(context);
		// Scheme, then "://", then host, both from string resources; Twitter redirects here with
		// the verifier after the user approves.
		this.twitterShareCallbackUrl = context
				.getString(R.string.twitter_share_callback_scheme) + "://"
				+ context.getString(R.string.twitter_share_callback_host);
	}

	/**
	 * Twitterへ投稿する
	 * 
	 * @param tweetText
	 *            ツイートするテキスト
	 * @param image
	 *            File or null
	 * @param callback
	 *            コールバック
	 */
	public void upload(String tweetText, File image, ShareCallback callback) {
		mTweetText = tweetText;
		mFile = image;
		mShareCallback = callback;
		// The task reads the fields set above, and onPostExecute clears them once the result has
		// been delivered.
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean ret;
				// Read in the background on every post, so a token stored after construction is
				// still used.
				AccessToken accessToken = loadAccessToken(mContext);
				// Without a stored token no network call is made and the caller gets
				// ERROR_POST_FAILED.
				if (accessToken != null && accessToken.getToken() != null
						&& accessToken.getTokenSecret() != null) {
					ConfigurationBuilder confbuilder = new ConfigurationBuilder();
					Configuration conf;
					confbuilder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
					confbuilder
							.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);
					confbuilder.setOAuthAccessToken(accessToken.getToken());
					confbuilder.setOAuthAccessTokenSecret(accessToken
							.getTokenSecret());
					// With the TWITTER provider, ImageUpload posts the image with the text as the
					// tweet itself.
					confbuilder.setMediaProvider("TWITTER");
					conf = confbuilder.build();
					ImageUpload imageUpload = new ImageUploadFactory(conf)
							.getInstance();
					try {
						imageUpload.upload(mFile, mTweetText);
					} catch (TwitterException e) {
						e.printStackTrace();
						return false;
					}
					ret = true;
				} else {
					ret = false;
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// onPostExecute runs on the main thread, so callbacks may touch the UI.
				if (success) {
					// 投稿成功
					if (mShareCallback != null) {
						mShareCallback.succeed(ShareCallback.RESULT_OK);
					}
				} else {
					if (mShareCallback != null)
						mShareCallback.failed(ShareCallback.ERROR_POST_FAILED);
				}
				mTweetText = null;
				mFile = null;
				mShareCallback = null;
			}
		};
		task.execute();
	}

	/**
	 * ツイートを投稿します.
	 */
	public void upload(final String tweetText, final InputStream is,
			ShareCallback callback) {
		// A null stream falls back to the File overload with a null file, so the same token check
		// and callbacks apply.
		if (is == null) {
			upload(tweetText, (File) null, callback);
			return;
		}
		mTweetText = tweetText;
		mShareCallback = callback;
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				AccessToken accessToken = loadAccessToken(mContext);
				// loadAccessToken returns null whenever the token or the secret is missing, so
				// this check matches the File overload's.
				if (accessToken == null) {
					return false;
				}
				ConfigurationBuilder confbuilder = new ConfigurationBuilder();
				Configuration conf;
				confbuilder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
				confbuilder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);
				confbuilder.setOAuthAccessToken(accessToken.getToken());
				confbuilder.setOAuthAccessTokenSecret(accessToken
						.getTokenSecret());
				confbuilder.setMediaProvider("TWITTER");
				conf = confbuilder.build();
				ImageUpload imageUpload = new ImageUploadFactory(conf)
						.getInstance();
				try {
					// The stream is read on the background thread under a fixed upload name; this
					// method never closes it.
					imageUpload.upload("file_name", is, mTweetText);
				} catch (TwitterException e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					// 投稿成功
					if (mShareCallback != null) {
						mShareCallback.succeed(ShareCallback.RESULT_OK);
					}
				} else {
					if (mShareCallback != null)
						mShareCallback.failed(ShareCallback.ERROR_POST_FAILED);
				}
				mTweetText = null;
				mFile = null;
				mShareCallback = null;
			}
		};
		task.execute();
	}

	/** Twitter のインスタンスを取得します. */
	public static Twitter getTwitterInstance(Context context) {
		// Default factory configuration, with the consumer key and secret set in code just below.
		TwitterFactory factory = new TwitterFactory();
		Twitter twitter = factory.getInstance();
		twitter.setOAuthConsumer(TWITTER_CONSUMER_KEY,
				TWITTER_CONSUMER_SECRET);
		// The preferences are read twice, once by hasAccessToken and once by loadAccessToken.
		if (hasAccessToken(context)) {
			twitter.setOAuthAccessToken(loadAccessToken(context));
		}
		return twitter;
	}

	/** アクセストークンを保存します */
	public static void storeAccessToken(Context context, AccessToken accessToken) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Writes the token and the secret into the private preference file that loadAccessToken
		// reads.
		editor.putString(TOKEN, accessToken.getToken()).commit();
		editor.putString(TOKEN_SECRET, accessToken.getTokenSecret()).commit();
	}

	/** アクセストークンを読込みます. */
	public static AccessToken loadAccessToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		String token = prefs.getString(TOKEN, null);
		String tokenSecret = prefs.getString(TOKEN_SECRET, null);
		// A token without its secret, or the reverse, counts as no token at all.
		if (token == null || tokenSecret == null) {
			return null;
		}
		return new AccessToken(token, tokenSecret);
	}

	/** ツイッターアクセストークンを保持しているかをの結果を返します. */
	public static boolean hasAccessToken(Context context) {
		return loadAccessToken(context) != null;
	}

	/** ツイッターの認証を開始します. */
	public void startTwitterAuthorize(ShareCallback callback) {
		// Stored before the task starts, because both this task and a later getAccessToken report
		// to it.
		mTwitterAuthCallback = callback;
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				String authUrl = null;
				try {
					// A network call, so it runs off the main thread; any failure leaves authUrl
					// null.
					mTwitterRequestToken = mTwitter
							.getOAuthRequestToken(twitterShareCallbackUrl);
					authUrl = mTwitterRequestToken.getAuthorizationURL();
				} catch (TwitterException e) {
					e.printStackTrace();
				}
				return authUrl;
			}

			@Override
			protected void onPostExecute(String url) {
				// On success the browser opens and no callback fires yet; the result comes only
				// through getAccessToken.
				if (url != null) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					mContext.startActivity(i);
				} else {
					if (mTwitterAuthCallback != null) {
						mTwitterAuthCallback.failed(ShareCallback.ERROR_AUTH_ERROR);
					}
				}
			}
		};
		task.execute();
	}

	/**
	 * アクセストークンを非同期で取得します.
	 */
	public void getAccessToken(String oauthVerifier) {
		// The verifier is passed to the task as its single parameter, params[0].
		AsyncTask<String, Void, AccessToken> task = new AsyncTask<String, Void, AccessToken>() {

			@Override
			protected AccessToken doInBackground(String... params) {
				AccessToken accessToken = null;
				try {
					// リクエストトークンを保持していない場合は認証失敗にする: no token is returned, so
					// onPostExecute reports the failure once, on the main thread.
					if (mTwitterRequestToken != null) {
						accessToken = mTwitter.getOAuthAccessToken(
								mTwitterRequestToken, params[0]);
					}
				} catch (TwitterException e) {
					e.printStackTrace();
				}
				return accessToken;
			}

			@Override
			protected void onPostExecute(AccessToken accessToken) {
				// The token is stored before the callback runs, so a caller reacting to
				// RESULT_AUTH_SUCCESSED can post at once.
				if (accessToken != null) {
					successTwitterOAuth(accessToken);
					if (mTwitterAuthCallback != null) {
						mTwitterAuthCallback.succeed(ShareCallback.RESULT_AUTH_SUCCESSED);
					}
				} else {
					if (mTwitterAuthCallback != null) {
						mTwitterAuthCallback.failed(ShareCallback.ERROR_AUTH_ERROR);
					}
				}
			}
		};
		task.execute(oauthVerifier);
	}

	private void successTwitterOAuth(AccessToken accessToken) {
		storeAccessToken(mContext, accessToken);
	}

	public String getCallbackUrl() {
		return twitterShareCallbackUrl;
	}
}

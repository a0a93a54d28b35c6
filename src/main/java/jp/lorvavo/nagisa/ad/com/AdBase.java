package jp.lorvavo.nagisa.ad.com;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import jp.lorvavo.nagisa.ad.model.AdRoot;

/**
 * Fetches ad JSON through its own Volley queue. If the fetch fails, it falls back to the last
 * successful response stored in preferences.
 */
public class AdBase {
	
	public Context context;
	public AdResponseCallback callback;
	
	public SharedPreferences pref;
	public RequestQueue reqQueue;
	
	@SuppressWarnings("unused")
	private AdBase() {}
	
	/**
	 * コンストラクタ
	 * @param c Context
	 * @param callback 受信結果の通知先
	 */
	public AdBase(Context c, AdResponseCallback callback) {
		this.callback = callback;
		this.context = c;
		pref = c.getSharedPreferences(AdConstants.PREFERENCE_KEY, Context.MODE_PRIVATE);
		// Each instance builds its own queue. Volley delivers both listeners on the main thread.
		reqQueue = Volley.newRequestQueue(c);
		reqQueue.start();
	}
	
	/**
	 * 広告のjsonを非同期で取得し、結果をcallbackへ通知します。
	 * 取得に失敗した場合はSharedPreferencesに保存したキャッシュを使用します。
	 * @param slug 取得するカテゴリのスラッグ
	 * @return 常にnull（結果はcallbackで通知）
	 */
	public AdRoot requestAd(String slug) {
		
		// The system property nagisa.ad.url points runs and tests at another server.
		final String url = System.getProperty("nagisa.ad.url", "https://app.popup-ads.example/")
				+ "?json=get_category_posts&post_type=popup&slug="
				+ slug
				+ "&custom_fields=title,body,button1,button2,url,action_tag,version,interval,display_type,app_identifier,reward_index,skip_head";

		final Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// エラーの場合はキャッシュから呼び出し
				String json = pref.getString(AdConstants.AD_CACHE_KEY,	null);
				// A cached response is reported as a success, however old it is.
				// onReceiveError fires only when nothing was ever cached.
				if (json != null) {
					AdRoot root = new Gson().fromJson(json,
							AdRoot.class);
					callback.onReceiveResponse(root);
				} else {
					// The message may be null.
					callback.onReceiveError(error.getMessage());
				}
			}
		};
		// volley 非同期でjsonを受信
		StringRequest req = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String strJson) {
						// 受信したjsonをクラスで解析し、callbackを実行
						AdRoot root;
						try {
							root = getAdRoot(strJson);
						} catch (JsonSyntaxException e) {
							// A body that is not JSON counts as a failed fetch: the cache answers.
							errorListener.onErrorResponse(new ParseError(e));
							return;
						}
						// The response is stored only after Gson has parsed it, so text that fails
						// to parse never replaces the cache.
						pref.edit().putString(AdConstants.AD_CACHE_KEY, strJson).commit();
						callback.onReceiveResponse(root);
					}
				},
				errorListener);
		reqQueue.add(req);

		return null;
	}
	
	/** Needs no instance, so the cache can be read before any request was made. */
	public static AdRoot getAdRoot(String json) {
		return new Gson().fromJson(json, AdRoot.class);
	}
}

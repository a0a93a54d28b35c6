/*
 * Names shared by the ad code: the SharedPreferences file name, the keys stored in it, and the
 * display type values. AdBase opens PREFERENCE_KEY and caches the last parsed response JSON under
 * AD_CACHE_KEY.
 */
package jp.lorvavo.nagisa.ad.com;

/**
 * Fields in an interface are implicitly public, static and final, so each value here is a
 * constant.
 */
public interface AdConstants {
	
	/** LogCat Tag */
	public String LOG_TAG = "jp.lorvavo.nagisa.ad";
	
	/** SharedPreferences名 */
	public String PREFERENCE_KEY = "nagisa_ad_preferences_qhih";
	/** 広告内容用キー */
	public String AD_CACHE_KEY = "nagisa_ad_cache_qhih";
	/** 広告を表示するかどうか */
	public String NEED_DISPLAY = "nagisa_ad_need_display_qhih";
	/** 広告ページを開いた数量 */
	public String LAUNCH_TIMES = "nagisa_ad_launch_times_qhih";
	/** 報酬タイプのインデックス */
	public String REWARD_TYPE_INDEX = "nagisa_ad_reward_index_qhih";
	/** 他社アプリダウンロード完了したアプリ名 */
	public String REWARD_APPLICATION = "nagisa_ad_reward_application_package_qhih";
	/** 報酬タイプ */
	public String REWARDS = "nagisa_ad_rewards";
	
	/** 繰り返し表示しない広告用 */
	public String DISPLAY_TYPE_ONCE = "once";
	/** 所持していたら消す広告用 */
	public String DISPLAY_TYPE_GONE_IF_VIEWED = "jump";
	/** 常に表示する広告用 */
	public String DISPLAY_TYPE_ALL = "all";
	
}

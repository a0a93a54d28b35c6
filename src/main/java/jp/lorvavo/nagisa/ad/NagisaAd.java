/*
 * Shows server-configured ad dialogs and keeps track of app-install rewards, with all state held
 * in static fields. initAd must run first: it stores the context, preferences, slug and callback,
 * and counts launches. loadAndShowAd fetches posts through AdBase and can show one once they
 * arrive. If nothing has been loaded, showAd falls back to the cached JSON. It picks the first
 * post whose first action tag matches a requested action and whose condition holds, and
 * showAdDialog applies the per-post interval and display rules before building the dialog. Button
 * clicks open the chosen URL and append a reward entry that consumeReward later returns once that
 * package is installed.
 */
package jp.lorvavo.nagisa.ad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.lorvavo.nagisa.ad.com.AdBase;
import jp.lorvavo.nagisa.ad.com.AdConstants;
import jp.lorvavo.nagisa.ad.com.AdResponseCallback;
import jp.lorvavo.nagisa.ad.model.AdBody;
import jp.lorvavo.nagisa.ad.model.AdRoot;
import jp.lorvavo.nagisa.ad.model.CustomFields;
import jp.lorvavo.nagisa.ad.util.InstalledApplicationInfo;

/**
 * なぎさ広告のAPIインタフェースを提供するクラス
 * 
 * 広告表示の流れ
 *
 * NagisaAd.initAd(Context, AdResultCallback, String)
 *   ⇓
 * NagisaAd.showAd(Context, String[])
 *   or
 * NagisaAd.loadAndShowAd(Context, String[])
 *   ⇓
 * [広告表示が必要な場合]
 * 広告ダイアログ表示
 *   ↓
 * 「ボタンクリックされた時の処理の内容」の通りに処理実行
 * 
 * 報酬の回収：consumeReward()メソッドを利用します。
 * 
 */

public class NagisaAd
{

	/**
	 * Set true only by a successful server response and reset by initAd; while it is false, showAd
	 * reads the cache instead.
	 */
	private static boolean loaded = false;

	/**
	 * Checked by showAd, which logs a warning and does nothing until initAd has finished.
	 */
	private static boolean inited = false;

	public static NagisaAd nagisaAd;

	private static String slug;

	private static AdResultCallback adResultCallback;

	private static AdBase adBase;

	/**
	 * Captured by initAd and used later by click handling and consumeReward, not by the context
	 * passed to showAd.
	 */
	private static Context context;

	/**
	 * Stays null until initAd runs; consumeReward returns null in that case.
	 */
	private static SharedPreferences pref;

	// このコンストラクタは外から呼び出されないようにする
	private NagisaAd()
	{
	}

	public final static String SKIP_HEAD_NO = "0";

	public final static String SKIP_HEAD_YES = "1";

	public final static String ACTION_TAG_CONFIRM_VERSIONUP = "__version";

	public final static String ACTION_TAG_LAUNCH_FIRST_TIME = "__init";

	public final static String ACTION_TAG_LAUNCH_MORE_THAN_ONCE = "__repeat";

	public final static String ACTION_TAG_BOOT = "__boot";

	public final static String ACTION_TAG_LAUNCH = "__launch";

	public final static String ACTION_TAG_RESUME_FROM_BACKGROUND = "__back";

	public final static String ACTION_TAG_EXIT = "__exit";

	/**
	 * The order of tags here does not affect matching, since showAd loops over posts first and the
	 * first matching post in server order wins.
	 */
	public final static String[] ACTION_TAGS_LAUNCH_FIRST_TIME = { ACTION_TAG_CONFIRM_VERSIONUP, ACTION_TAG_LAUNCH_FIRST_TIME,
			ACTION_TAG_LAUNCH };

	public final static String[] ACTION_TAGS_LAUNCH_MORE_THAN_ONCE = { ACTION_TAG_CONFIRM_VERSIONUP, ACTION_TAG_BOOT, ACTION_TAG_LAUNCH,
			ACTION_TAG_LAUNCH_MORE_THAN_ONCE };

	public final static String[] ACTION_TAGS_RESUME_FROM_BACKGROUND = { ACTION_TAG_RESUME_FROM_BACKGROUND, ACTION_TAG_LAUNCH,
			ACTION_TAG_RESUME_FROM_BACKGROUND };

	/**
	 * Filled either from the server response or from the cached JSON in getCacheAd.
	 */
	private static List<AdBody> posts;

	/**
	 * 処理開始
	 * 起動回数を記録し、初期化済みの状態にします。
	 * 
	 * @param context　: コンテキスト
	 * @param adResultCallback　： ダイアログボタンクリックイベント用のコールバック。null可能
	 * @param slug	: 広告リクエストに利用するスラッグ
	 */
	public static void initAd(Context context, AdResultCallback adResultCallback, String slug)
	{
		NagisaAd.context = context;
		NagisaAd.pref = context.getSharedPreferences(AdConstants.PREFERENCE_KEY, Context.MODE_PRIVATE);
		NagisaAd.loaded = false;
		// Cleared while fields are replaced and set again at the end, so calling initAd again also
		// drops loaded and makes showAd use the cache until a new load.
		NagisaAd.inited = false;
		NagisaAd.slug = slug;
		NagisaAd.adResultCallback = adResultCallback;
		// The first initAd stores 1, and each later call adds one, written synchronously with
		// commit.
		int launchTimes = pref.getInt(AdConstants.LAUNCH_TIMES, 0);
		pref.edit().putInt(AdConstants.LAUNCH_TIMES, ++launchTimes).commit();
		NagisaAd.inited = true;
	}

	/**
	 * 	サーバーに接続して広告を取得します。
	 * 	actionsが指定されている場合、取得後に対応するダイアログが表示されます。
	 * @param context
	 * @param actions
	 */
	public static void loadAndShowAd(final Context context, final String[] actions)
	{

		// A new AdBase is built on each call; error and timeout do nothing, so loaded and posts
		// stay as they were.
		adBase = new AdBase(context, new AdResponseCallback()
		{

			@Override
			public void onReceiveResponse(AdRoot adroot)
			{
				posts = adroot.posts;
				loaded = true;
				// A null actions array, as passed by loadAd, only loads the posts and shows
				// nothing.
				if (actions != null)
				{
					showAd(context, actions);
				}
			}

			@Override
			public void onReceiveError(String message)
			{
			}

			@Override
			public void onTimeout()
			{
			}
		});
		adBase.requestAd(slug);
	}

	/**
	 * 広告を表示せずに事前に取得します。
	 * @param context
	 */
	public static void loadAd(final Context context)
	{
		loadAndShowAd(context, null);
	}

	/**
	 * 広告を表示します。
	 * 広告が未取得の場合はキャッシュを利用し、キャッシュが無い場合は何もしません。
	 * 
	 * @param context
	 * @param actions： 処理のタイミングを意味します。本APIの外部変数であるACTION_TAGS_XXXXを利用します。
	 */
	public static void showAd(Context context, String[] actions) throws IllegalStateException
	{
		if (!inited)
		{
			Log.w("PopAd", "Ad is not initialized.");
			return;
		}
		if (!loaded)
		{
			try
			{
				// A missing or unparsable cache throws, and showAd then returns silently instead
				// of passing the exception on.
				getCacheAd();
			} catch (IllegalStateException e)
			{
				return;
			}
		}
		if (posts != null)
		{
			for (AdBody post : posts)
			{
				CustomFields cf = post.custom_fields;
				if (cf != null && cf.action_tag != null && cf.action_tag.size() > 0)
				{
					// Only the first action tag of each post is compared against the requested
					// actions.
					String at = post.custom_fields.action_tag.get(0);
					for (final String action : actions)
					{
						if (action.equals(at))
						{
							// Example: server version "12" with installed versionCode 11 shows the
							// dialog. A non-numeric version makes parseInt throw
							// NumberFormatException, which is not caught here.
							if (ACTION_TAG_CONFIRM_VERSIONUP.equals(at) && cf.version != null && cf.version.size() > 0)
							{
								String version = cf.version.get(0);
								try
								{
									PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
											PackageManager.GET_ACTIVITIES);
									int vc = Integer.parseInt(version);
									if (vc > pi.versionCode)
									{
										showAdDialog(context, post);
										// Returning after the first dialog means at most one
										// dialog appears per showAd call.
										return;
									}
								} catch (PackageManager.NameNotFoundException e)
								{
									e.printStackTrace();
								}
							} else
							{
								// For any other tag, the post is shown only when its target app is
								// not installed, and posts without app_identifier are never shown.
								if (cf.app_identifier != null && cf.app_identifier.size() > 0)
								{
									String aid = cf.app_identifier.get(0);
									if (!InstalledApplicationInfo.isExistApplication(context, aid))
									{
										showAdDialog(context, post);
										return;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private static void showAdDialog(final Context context, final AdBody post)
	{
		final String keyLaunchTime = AdConstants.LAUNCH_TIMES + "_" + post.id;
		final String keyDispType = AdConstants.NEED_DISPLAY + "_" + post.id;
		// needDisp is read before the once flag is written, so a once-only post can still appear
		// on this first call.
		final boolean needDisp = pref.getBoolean(keyDispType, true);
		if (AdConstants.DISPLAY_TYPE_ONCE.equals(post.custom_fields.display_type.get(0)))
		{
			pref.edit().putBoolean(keyDispType, false).commit();
		}
		// The counter is read before it is incremented and grows on every call, shown or not. With
		// interval 3, calls with i = 0, 3 and 6 show the dialog; an interval of 0 throws
		// ArithmeticException.
		int i = pref.getInt(keyLaunchTime, 0);
		pref.edit().putInt(keyLaunchTime, i + 1).commit();
		if (i % Integer.parseInt(post.custom_fields.interval.get(0)) == 0 && needDisp)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			CustomFields cf = post.custom_fields;
			builder.setTitle(cf.title.get(0));
			builder.setMessage(cf.body.get(0));
			// skip_headが指定されている場合、初回の表示は行わない
			if (cf.skip_head != null && SKIP_HEAD_YES.equals(cf.skip_head.get(0)))
			{
				// The counter has already been advanced, so with skip_head the first dialog
				// appears at i equal to the interval.
				if (i == 0)
				{
					return;
				}
			}
			// Each button is added only when its label is non-empty: button1 is positive (1),
			// button2 negative (2) and button3 neutral (3).
			if (cf.button1 != null && cf.button1.get(0) != null && cf.button1.get(0).length() > 0)
			{
				builder.setPositiveButton(cf.button1.get(0), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						onClickDialogButton(post, keyDispType, dialog, 1);
					}
				});
			}
			if (cf.button2 != null && cf.button2.get(0) != null && cf.button2.get(0).length() > 0)
			{
				builder.setNegativeButton(cf.button2.get(0), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						onClickDialogButton(post, keyDispType, dialog, 2);
					}
				});
			}
			if (cf.button3 != null && cf.button3.get(0) != null && cf.button3.get(0).length() > 0)
			{
				builder.setNeutralButton(cf.button3.get(0), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						onClickDialogButton(post, keyDispType, dialog, 3);
					}
				});
			}
			AlertDialog ad = builder.create();
			ad.show();
		}
	}

	private static void getCacheAd()
	{
		String json = pref.getString(AdConstants.AD_CACHE_KEY, null);
		AdRoot root = AdBase.getAdRoot(json);

		if (root != null)
		{
			posts = root.posts;
		} else
		{
			throw new IllegalStateException("Cache is not exist.");
		}

	}

	private static void onClickDialogButton(AdBody post, String keyDispType, DialogInterface dialog, int dialogNo)
	{
		CustomFields cf = post.custom_fields;
		String url = null;
		// When a shared url is set, only button 1 opens it; the other buttons dismiss without
		// calling the callback.
		if (checkField(post.custom_fields.url))
		{
			switch (dialogNo)
			{
			case 1:
				url = post.custom_fields.url.get(0);
				break;
			case 2:
				dialog.dismiss();
				return;
			default:
				dialog.dismiss();
				return;
			}
		} else
		{
			switch (dialogNo)
			{
			case 1:
				if (checkField(cf.button1_url))
				{
					url = cf.button1_url.get(0);
				}
				break;
			case 2:
				if (checkField(cf.button2_url))
				{
					url = cf.button2_url.get(0);
				}
				break;
			case 3:
				if (checkField(cf.button3_url))
				{
					url = cf.button3_url.get(0);
				}
				break;
			default:
			}
		}
		// With no URL, the dialog closes without the gone-if-viewed update and without the
		// callback.
		if (url == null)
		{
			dialog.dismiss();
			return;
		}
		if (AdConstants.DISPLAY_TYPE_GONE_IF_VIEWED.equals(post.custom_fields.display_type.get(0)))
		{
			pref.edit().putBoolean(keyDispType, false).commit();
		}
		if (url.length() > 0)
		{
			if (post.custom_fields.reward_index != null && post.custom_fields.reward_index.get(0) != null
					&& post.custom_fields.reward_index.get(0).length() > 0)
			{
				int rewardIdx = Integer.parseInt(post.custom_fields.reward_index.get(0));
				// The reward is stored against the post's first app_identifier, and only when the
				// index is above zero.
				if (rewardIdx > 0)
				{
					putReward(cf.app_identifier.get(0), rewardIdx);
				}
			}
			Intent uriActionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// The activity is started from the context stored by initAd.
			context.startActivity(uriActionIntent);
		}
		if (adResultCallback != null)
		{
			adResultCallback.onAdResult(false, url, true);
		}
		dialog.dismiss();
	}

	private static boolean checkField(List<String> field)
	{
		// Only the first element is checked, and an empty list throws IndexOutOfBoundsException.
		if (field != null && field.get(0) != null && field.get(0).length() > 0)
		{
			return true;
		} else
			return false;
	}

	/**
	 * 報酬コードを保存します。
	 * @param packageName
	 * @param rewardIndex
	 */
	private static void putReward(final String packageName, final int rewardIndex)
	{
		String rawStr = pref.getString(AdConstants.REWARDS, "");
		// Entries are appended without deduplication. Example: "" plus "a.b" and 3 gives "a.b<3>".
		rawStr = rawStr + packageName + "<" + rewardIndex + ">";
		pref.edit().putString(AdConstants.REWARDS, rawStr).commit();
	}

	/**
	 * インストール済みのアプリに対応する報酬インデックスを取得します。
	 * 取得された報酬は保存済みの一覧から取り除かれます。
	 * @return 報酬インデックスの一覧。未初期化の場合はnull
	 */
	public static List<String> consumeReward()
	{
		List<String> retIdxList = null;
		if (pref != null)
		{
			String rawStr = pref.getString(AdConstants.REWARDS, null);
			List<RewardInfo> lr = new ArrayList<NagisaAd.RewardInfo>();
			retIdxList = new ArrayList<String>();
			if (rawStr != null && rawStr.length() > 0)
			{
				// Example: "p1<2>p2<5>" splits into "p1<2" and "p2<5". The index of each installed
				// package is returned, while the others are kept.
				String[] infoStrs = rawStr.split(">");
				for (String si : infoStrs)
				{
					String[] strInfo = si.split("<");
					if (!InstalledApplicationInfo.isExistApplication(context, strInfo[0]))
					{
						RewardInfo info = new RewardInfo();
						info.packageName = strInfo[0];
						info.rewardIdx = strInfo[1];
						lr.add(info);
					} else
					{
						retIdxList.add(strInfo[1]);
					}
				}
				// Rewrites the store with only the not-yet-installed entries, so each returned
				// index is consumed once.
				pref.edit().putString(AdConstants.REWARDS, buildRewardInfo(lr)).commit();
				return retIdxList;
			}
		}
		// Reached with null when pref is unset, or with an empty list when nothing is stored.
		return retIdxList;
	}

	private static List<RewardInfo> getRewardInfoList()
	{
		// Parses the same "package<index>" format as consumeReward but keeps every entry and
		// changes nothing.
		String rawStr = pref.getString(AdConstants.REWARDS, null);
		List<RewardInfo> lr = new ArrayList<NagisaAd.RewardInfo>();
		if (rawStr != null && rawStr.length() > 0)
		{
			String[] infoStrs = rawStr.split(">");
			for (String si : infoStrs)
			{
				String[] strInfo = si.split("<");
				RewardInfo info = new RewardInfo();
				info.packageName = strInfo[0];
				info.rewardIdx = strInfo[1];
				lr.add(info);
			}
			return lr;
		}
		return lr;
	}

	private static String buildRewardInfo(List<RewardInfo> li)
	{
		StringBuilder sb = new StringBuilder();
		for (RewardInfo info : li)
		{
			sb.append(info.packageName).append("<").append(info.rewardIdx).append(">");
		}
		return sb.toString();
	}

	/**
	 * Returns the first stored entry for the package, or null if there is none.
	 */
	public static RewardInfo findRewardIndexByPackageName(String packageName)
	{
		List<RewardInfo> infoList = getRewardInfoList();
		for (RewardInfo info : infoList)
		{
			if (info != null && info.packageName != null && info.packageName.equals(packageName))
			{
				return info;
			}
		}
		return null;
	}

	/**
	 * rewardIdx keeps the index as the string parsed from preferences.
	 */
	public static class RewardInfo
	{

		public String packageName;

		public String rewardIdx;

	}
}

/*
 * Reads the installed applications from the PackageManager. getUserApplicationsName keeps only
 * non-system packages other than the caller's own, and isExistApplication searches that filtered
 * list. As a result, a system app or the host app is reported as absent even when it is installed.
 */
package jp.lorvavo.nagisa.ad.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InstalledApplicationInfo {
	/**
	 * インストールされているアプリケーションのリストを取得する。
	 * @param ctx 現在のコンテキスト
	 * @return 当端末にインストールされているアプリケーションのリスト
	 */
	public static List<ApplicationInfo> getUserAllApplicationsInfo(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		// GET_META_DATA also loads each app's meta-data bundle. Unlike the method below, this list
		// keeps system apps and this app.
		return pm.getInstalledApplications(PackageManager.GET_META_DATA);
	}
	
	/**
	 * インストールされているアプリケーションのパッケージ名のリストを取得する。
	 * システムアプリと自身は除く。
	 * @param ctx 現在のコンテキスト
	 * @return 当端末にインストールされているアプリケーションのパッケージ名のリスト
	 */
	public static List<String> getUserApplicationsName(Context ctx) {
		ArrayList<String> appList = new ArrayList<String>();
		PackageManager pm = ctx.getPackageManager();
		List<ApplicationInfo> ais = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for(ApplicationInfo ai : ais) {
			// The mask drops apps with the system bit: with flags 0x81, 0x81 & FLAG_SYSTEM (0x1)
			// equals FLAG_SYSTEM, so that package is skipped.
			if((ai.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM && !ai.packageName.equals(ctx.getPackageName())) {
				appList.add(ai.packageName);
			}
		}
		return appList;
	}

	/**
	 * 指定したプログラムが既にインストールされているかを取得する
	 * 
	 * @param ctx 現在のコンテキスト
	 * @param packageName 確認するパッケージ名
	 * @return フラグ
	 */
	public static boolean isExistApplication(Context ctx, String packageName) {
		// Rebuilds the full filtered list on every call. A null packageName throws at equals only
		// when the list is non-empty.
		List<String> list = getUserApplicationsName(ctx);
		
		Iterator<String> iter = list.iterator();
		boolean flg = false;

		while (iter.hasNext()){
			String pkgName = iter.next();
			if (packageName.equals(pkgName)) {
				flg = true;
				break;
			}
		}
        return flg;
	}
}

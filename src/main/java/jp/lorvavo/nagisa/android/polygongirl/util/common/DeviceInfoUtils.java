/*
 * Asks the package manager for installed applications. It returns either all of them with their
 * metadata, or only the package names of non-system apps other than this one. It can also check a
 * package name against that filtered list.
 */
package jp.lorvavo.nagisa.android.polygongirl.util.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoUtils {
	/**
	 * システムもアプリも含めすべてのアプリケーション情報を取得する
	 */
	public static List<ApplicationInfo> getUserAllApplicationsInfo(Context ctx) {
      
		List<ApplicationInfo> appInfoList = 
				ctx.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
           
		return appInfoList;
	}
       
    /**
     * システムアプリを除くユーザインストールアプリのみ取得する
     */
	public static List<String> getUserApplicationsName(Context ctx) {
		   
		ArrayList<String> appList = new ArrayList<String>();
		List<ApplicationInfo> appInfoList = 
				ctx.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
	           
		// Apps with FLAG_SYSTEM set are skipped, and so is this app's own package.
		for (ApplicationInfo info : appInfoList) {
			// フラグ確認
			if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
				// パッケージ名を登録
				if (!info.packageName.equals(ctx.getPackageName())) {
					appList.add(info.packageName);
				}
			}
		}
           
		return appList;
	}
        
    /**
     * Scans the filtered list, so it returns false for system apps and for this app even when
     * installed. packageName must not be null.
     */
    public static boolean isExistApplication(Context ctx, String packageName) {
    	boolean isExist = false;
        List<String> list = getUserApplicationsName(ctx);
        for (String pkgName : list) {
        	if (packageName.equals(pkgName)) {
        		isExist = true;
        		break;
        	}
        }
        return isExist;
    }

}

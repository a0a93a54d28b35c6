package jp.lorvavo.nagisa.android.polygongirl.util.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The game's preferences, read and written by every screen.
 */
public class SharedPreferencesCompat {

	public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
		return context.getSharedPreferences(name, mode);
	}

	/**
	 * Creates the preferences folder in the app's data folder when it is missing, so the first
	 * commit of a preference file has a place to go.
	 */
	public static void injectPreferencesDirIfNeeded(Context context) {
		File dir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
}

/*
 * Application subclass that registers a LoadSound lifecycle callback through its support base
 * class on creation, then runs the SharedPreferences directory setup helper.
 */
package jp.lorvavo.nagisa.android.polygongirl;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatIconAdLoader;
import jp.lorvavo.nagisa.android.polygongirl.common.LoadSound;
import jp.lorvavo.nagisa.android.polygongirl.util.common.SharedPreferencesCompat;
import jp.lorvavo.nagisa.android.polygongirl.util.lifecycle.LifecycleCallbacksSupportApplication;

public class AppBase extends LifecycleCallbacksSupportApplication {
	
	GameFeatIconAdLoader gameFeatIconLoader;
	
	@Override
	public void onCreate() {
		super.onCreate();
      registerSupportActivityLifecycleCallbacks(new LoadSound());
		// SharedPreferencesプロセス
		SharedPreferencesCompat.injectPreferencesDirIfNeeded(this);
    }
	
	@Override
    public void onTerminate() {
        // The platform calls onTerminate only in emulated processes, so cleanup placed here does
        // not run on real devices.
        super.onTerminate();

    }
	
}

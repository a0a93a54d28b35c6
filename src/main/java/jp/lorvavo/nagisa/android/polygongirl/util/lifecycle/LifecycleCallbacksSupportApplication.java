package jp.lorvavo.nagisa.android.polygongirl.util.lifecycle;

import android.app.Application;

/**
 * Application that hands every activity's lifecycle to the registered callbacks. The minimum SDK
 * (14) has the platform's own activity lifecycle callbacks, so they are used as they are.
 */
public class LifecycleCallbacksSupportApplication extends Application {

	public interface ActivityLifecycleCallbacksCompat extends Application.ActivityLifecycleCallbacks {
	}

	public void registerSupportActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callback) {
		registerActivityLifecycleCallbacks(callback);
	}
}

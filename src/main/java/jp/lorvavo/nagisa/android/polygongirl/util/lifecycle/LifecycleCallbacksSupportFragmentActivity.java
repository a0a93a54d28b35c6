package jp.lorvavo.nagisa.android.polygongirl.util.lifecycle;

import android.support.v4.app.FragmentActivity;

/**
 * Base of every screen. The platform already reports its lifecycle to the application's
 * callbacks (LifecycleCallbacksSupportApplication), so nothing is dispatched here a second time.
 */
public class LifecycleCallbacksSupportFragmentActivity extends FragmentActivity {
}

package com.ralnevan.android.webdialog;

import android.app.Activity;

import com.ralnevan.android.AdController;
import com.ralnevan.android.ErrorDetail;
import com.ralnevan.android.FeatureFlags;
import com.ralnevan.android.Platform;
import com.ralnevan.android.error.RalnevanException;
import com.ralnevan.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class acts as the Controller in the MVC framework. it is the intermediate layer between
 * the dialog View and the AdController notifier.
 */
public final class WebDialogController extends AdController {
	private List<AdController.AdListener> listeners;
	private WebDialog dialog;

	/**
	 * Constructor for the controller.  Initializes an array for listeners to aide in
	 * Observer pattern implementation.
	 * @throws RalnevanException
	 */
	public WebDialogController() throws RalnevanException {
		Logger.verbose("JPWebDialogController", "constructor of JPWebDialogController called");
		listeners = new ArrayList<AdListener>();
	}

	/**
	 * Makes a copy of the AdListeners list.
	 * @return returns a copy of the list of listeners
	 */
	private synchronized List<AdListener> copyListeners() {
		// Taking a snapshot under the lock lets listeners add or remove themselves inside a
		// callback without breaking the iteration. It also keeps the callbacks outside the lock.
		List<AdListener> localList = new ArrayList<AdListener>();
		localList.addAll(listeners);
		return localList;
	}

	/**
	 * Logs the command with its parameters and notifies the listeners.
	 */
	@Override
	public final void trackEvent(String paramString, HashMap<String, String> paramHashMap) {
		// Logs the command and each parameter, then passes the command name to every listener's
		// onError.
		Logger.verbose("JPWebDialogController", "at handleOnNgCommand:" + paramString);
		if (paramHashMap != null) {
			for (Map.Entry<String,String> pairs : paramHashMap.entrySet()) {
				Logger.verbose("JPWebDialogController", "  " + pairs.getKey() + ":" + pairs.getValue());
			}
		}
		if (listeners != null){
			for (AdListener l : copyListeners()) {
				l.onError(paramString);
			}
		}
	}

	/**
	 * Logs the page that finished loading.
	 */
	@Override
	public final void display(String paramString) {
		Logger.verbose("JPWebDialogController", "at handleOnPageFinished:" + paramString);
		if (listeners != null){
			for (AdListener l : copyListeners()) {
			}
		}
	}

	/**
	 * Logs the error reported by the WebView.
	 */
	@Override
	public final void reportError(ErrorDetail paramErrorDetail) {
		Logger.verbose("JPWebDialogController", "at handleOnError:" + paramErrorDetail.getDescription());
		if (listeners != null){
			for (AdListener l : copyListeners()) {
			}
		}
  }

	/**
	 * Notifies the listeners that the dialog was dismissed.
	 */
  @Override
  public final void refresh() {
		// Reached from WebDialog.onStop, so every stop of the dialog produces one onComplete per
		// registered listener.
		Logger.verbose("JPWebDialogController", "at handleOnDismiss");
		if (listeners != null){
			for (AdListener l : copyListeners()) {
				l.onComplete();
			}
		}
  }

	/**
	 * Allows for an object to add themselves as a listeners for changes initiated
	 * from the controller.
	 */
  @Override
  public final synchronized void addListener(AdListener paramAdListener) {
  	// Duplicates are not checked. A listener added twice is notified twice, and one remove drops
  	// only one entry.
  	listeners.add(paramAdListener);
  }

	/**
	 * Allows for an object to remove themselves as a listener.
	 */
  @Override
  public final synchronized void removeListener(AdListener paramAdListener) {
  	listeners.remove(paramAdListener);
	}

	/**
	 * Creates the WebDialog, initializes the platform for the activity and loads the URL
	 * in the dialog.
	 * @param paramActivity the Activity calling for the dialog to open
	 * @param paramString the URL string to be loaded in the WebDialog's Webview
	 */
	@Override
	public final void open(Activity paramActivity, String paramString) {
		// Only debugLogEnabled is set, so WebDialog.load shows the dialog and passes a timeout
		// value of 0.
		FeatureFlags tempFeatureFlags = new FeatureFlags();
		tempFeatureFlags.debugLogEnabled = true;
		try {
			dialog = new WebDialog(paramActivity);
		} catch (RalnevanException error) {
			Logger.warn("JPWebDialogController", "createWebDialog error:", error);
			// Without a dialog there is nothing to load the URL in.
			return;
		}
		// The platform is initialized for the activity after the dialog is built and before the
		// URL loads.
		Platform.getInstance(paramActivity).getInitializer().initialize(paramActivity);
		dialog.load(paramString, tempFeatureFlags);
		Logger.verbose("JPWebDialogController", "loading url:" + paramString);
	}
}

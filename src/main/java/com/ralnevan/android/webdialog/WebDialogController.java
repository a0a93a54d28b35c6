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
		List<AdListener> copy = new ArrayList<AdListener>();
		copy.addAll(listeners);
		return copy;
	}

	/**
	 * Logs the command with its parameters and notifies the listeners.
	 */
	@Override
	public final void handleOnNgCommand(String command, HashMap<String, String> params) {
		// Logs the command and each parameter, then passes the command name to every listener's
		// onNgCommand.
		Logger.verbose("JPWebDialogController", "at handleOnNgCommand:" + command);
		if (params != null) {
			for (Map.Entry<String,String> pairs : params.entrySet()) {
				Logger.verbose("JPWebDialogController", "  " + pairs.getKey() + ":" + pairs.getValue());
			}
		}
		if (listeners != null){
			for (AdListener l : copyListeners()) {
				l.onNgCommand(command);
			}
		}
	}

	/**
	 * Logs the page that finished loading.
	 */
	@Override
	public final void handleOnPageFinished(String url) {
		Logger.verbose("JPWebDialogController", "at handleOnPageFinished:" + url);
		if (listeners != null){
			for (AdListener l : copyListeners()) {
			}
		}
	}

	/**
	 * Logs the error reported by the WebView.
	 */
	@Override
	public final void reportError(ErrorDetail errorDetail) {
		Logger.verbose("JPWebDialogController", "at handleOnError:" + errorDetail.getDescription());
		if (listeners != null){
			for (AdListener l : copyListeners()) {
			}
		}
  }

	/**
	 * Notifies the listeners that the dialog was dismissed.
	 */
  @Override
  public final void handleOnDismiss() {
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
  public final synchronized void addListener(AdListener listener) {
  	// Duplicates are not checked. A listener added twice is notified twice, and one remove drops
  	// only one entry.
  	listeners.add(listener);
  }

	/**
	 * Allows for an object to remove themselves as a listener.
	 */
  @Override
  public final synchronized void removeListener(AdListener listener) {
  	listeners.remove(listener);
	}

	/**
	 * Creates the WebDialog, initializes the platform for the activity and loads the URL
	 * in the dialog.
	 * @param activity the Activity calling for the dialog to open
	 * @param url the URL string to be loaded in the WebDialog's Webview
	 */
	@Override
	public final void open(Activity activity, String url) {
		// Only showOnLoad is set; the other flags keep their defaults, so WebDialog.load shows
		// the dialog and passes a timeout of 10000 ms.
		FeatureFlags flags = new FeatureFlags();
		flags.showOnLoad = true;
		try {
			dialog = new WebDialog(activity);
		} catch (RalnevanException error) {
			Logger.warn("JPWebDialogController", "createWebDialog error:", error);
			// Without a dialog there is nothing to load the URL in.
			return;
		}
		// The platform is initialized for the activity after the dialog is built and before the
		// URL loads.
		Platform.getInstance(activity).getInitializer().initialize(activity);
		dialog.load(url, flags);
		Logger.verbose("JPWebDialogController", "loading url:" + url);
	}
}

package com.ralnevan.android.webdialog;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.ErrorDetail;
import com.ralnevan.android.FeatureFlags;
import com.ralnevan.android.Platform;
import com.ralnevan.android.error.RalnevanException;
import com.ralnevan.android.util.ApiClientFactory;
import com.ralnevan.android.util.Logger;
import com.ralnevan.android.util.StringResources;
import com.ralnevan.android.webdialog.view.ConfirmChromeClient;
import com.ralnevan.android.webdialog.view.DashboardView;
import com.ralnevan.android.webdialog.view.JPWebViewClient;

import java.util.HashMap;

/**
 * Dialog that shows web content inside a dashboard view with its own footer.
 */
public final class WebDialog extends Dialog {
	/**
	 * Constructor for the WebDialog class.
	 * @param context the calling activity
	 * @throws RalnevanException
	 */
  public WebDialog(final Activity context) throws RalnevanException {
    // The theme is chosen from the activity's window flags before the dialog exists, so a
    // fullscreen game gets a fullscreen dialog.
    super(context, DashboardView.getDialogTheme(context));
    this.setOwnerActivity(context);
    // With no owner activity the constructor returns early, leaving the dashboard, both clients
    // and the content view unset.
    Activity activity = getOwnerActivity();
    if (activity == null) {
      Logger.error("JPWebDialog", "Failed to initialize RalnevanAdOfferwall due to an internal error.");
      return;
    }
    dashboardView = new DashboardView(activity);
    // The footer's back-to-game button dismisses the dialog, which then reaches onStop and the ad
    // controller's dismiss notice.
    dashboardView.setListener(new DashboardView.BackToGameListener() {
      @Override
      public final void onBackToGame() {
        WebDialog.this.dismiss();
      }
    });
    // The client wraps the dashboard's own web view and must be attached before any load, since
    // load goes through it.
    webViewClient = new DialogWebViewClient(dashboardView.getWebView());
    dashboardView.getWebView().setWebViewClient(webViewClient);
    chromeClient = new ConfirmChromeClient();
    dashboardView.getWebView().setWebChromeClient(chromeClient);
    // The dashboard fills the dialog window.
    setContentView(dashboardView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
  }

  /**
   * Notifies the ad controller when the dialog stops.
   */
  @Override
  protected final void onStop() {
  	super.onStop();
  	// Runs on every stop, including after dismissal from the footer or from a users_picked or
  	// users_invited command. WebDialogController turns this into one onComplete per listener.
  	Platform.getInstance(getContext()).getAdController().handleOnDismiss();
  }
  
  /**
   * Intentionally empty.
   */
  @Override
  protected final void onCreate(Bundle savedInstanceState) {}

  /**
   * Applies the given settings and loads the URL in the dialog's web view.
   * @param url the URL to load in the dialog
   * @param flags Settings for the WebDialog to set before being displayed.
   */
  public final void load(String url, FeatureFlags flags) {
    // Flags are optional. With null flags no timeout is set, the dialog is not shown here, and
    // only the URL load happens.
    if (flags != null) {
			// timeoutEnabled picks the timeout passed to the client: 10000 ms when set, 0 otherwise.
			if (flags.timeoutEnabled) {
				startTimeout(10000);
			} else {
				startTimeout(0);
			}
      // showOnLoad is what makes load show the dialog; WebDialogController always sets it.
      if (flags.showOnLoad) show();
			if (webViewClient != null) {
				webViewClient.setTimeoutPending(flags.timeoutPending);
			}
		}
		webViewClient.loadUrlSimple(url);
	}
  
  /**
   * Starts a timeout for the webView to wait on.
   * @param millis the time to timeout
   */
	private void startTimeout(int millis) {
		if (webViewClient != null) {
			webViewClient.setTimeoutMillis(millis);
			// The callback is replaced on each call, so only the latest startTimeout decides how a
			// timeout is reported.
			webViewClient.setErrorCallback(new JPWebViewClient.Callback() {
				@Override
				public final void onComplete() {
					String url;
					// Without a dashboard view the log gets an empty URL.
					if (dashboardView!=null) {
						url = dashboardView.getWebView().getUrl();
					} else {
						url = "";
					}
					Logger.error("JPWebDialog", "WebView is timeout!");
					Logger.verbose("JPWebDialog", " in " + url);
					ErrorDetail errorDetail = new ErrorDetail();
					// A timeout reaches the ad controller as code 500 with a fixed description.
					errorDetail.setCode(500);
					errorDetail.setDescription("Error.  Request timeout.");
					if (webViewClient != null) webViewClient.reportError(errorDetail);
				}
			});
		}
	}

	/**
	 * Routes key events to the dashboard view while the dialog is showing.
	 */
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		// Order matters. A suppressed long press is consumed first, the dashboard only sees keys
		// while the dialog is showing, and anything left goes to Dialog's default handling.
		return ((Platform.shouldSuppressLongPress(event)) || ((isShowing()) && (dashboardView.dispatchKeyEvent(event)))) || (super.dispatchKeyEvent(event));
	}

	/**
	 * The WebDialog's webViewClient. It forwards ngcore commands to the ad controller and
	 * dismisses the WebDialog when the "users_invited" or "users_picked" commands come in.
	 */
	public final class DialogWebViewClient extends JPWebViewClient {
		/**
		 * Constructor for the DialogWebViewClient instance.  Defaults to super class to set the webView
		 * @param webView the caller's webView
		 */
		public DialogWebViewClient(WebView webView) {
			super(webView);
		}

		/**
		 * Defers to the base client.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		/**
		 * Notifies the AdController that the page finished loading.
		 */
		@Override
		public final void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Platform.getInstance(getContext()).getAdController().handleOnPageFinished(url);
		}

		/**
		 * Passes the command path and its fragment parameters to the AdController and dismisses
		 * the dialog for "users_picked" and "users_invited".
		 */
		@Override
		protected final void handleNgcoreCommand(WebView view, String command, Bundle args) throws RalnevanException {
			// The base handling runs first. The path with one leading slash removed is the command
			// name: path "/users_picked" gives "users_picked". The encoded fragment carries the
			// parameters.
			super.handleNgcoreCommand(view, command, args);
			Uri uri = Uri.parse(command);
			String name = uri.getPath();
			if (name.indexOf("/") == 0) name = name.substring(1, name.length());
			HashMap<String,String> params = parseQuery(uri.getEncodedFragment());
			Platform.getInstance(getContext()).getAdController().handleOnNgCommand(name, params);
			// Only these two commands close the dialog; all others are tracked and the dialog
			// stays open.
			if (name.equals("users_picked") || name.equals("users_invited")) dismiss();
		}

		/**
		 * Disables access to session callback handling
		 */
		@Override
		protected final void handleSessionCallback(String command) throws RalnevanException {
			// Web content cannot drive session, token, login or logout flows from this dialog;
			// such commands are only logged.
			Logger.warn("JPWebDialog", "Cannot handle session response command:");
			Logger.verbose("JPWebDialog", "command=" + command);
		}

		/**
		 * Disables access to OAuth callback handling
		 */
		@Override
		protected final void handleOauthCallback(String command) throws RalnevanException {
			Logger.warn("JPWebDialog", "Cannot handle token update command:");
			Logger.verbose("JPWebDialog", "command=" + command);
		}

		/**
		 * Disables access to login callback handling
		 */
		@Override
		protected final void handleLoginSession(String command) throws RalnevanException {
			Logger.warn("JPWebDialog", "Cannot handle SSO login command:");
			Logger.verbose("JPWebDialog", "command=" + command);
		}

		/**
		 * Disables login cancelling
		 */
		@Override
		protected final void handleLoginCancel(String command) throws RalnevanException {
			Logger.warn("JPWebDialog", "Cannot handle login cancel command:");
			Logger.verbose("JPWebDialog", "command=" + command);
		}

		/**
		 * Disables logging out
		 */
		@Override
		protected final void handleLogout() throws RalnevanException {}

		/**
		 * Defers to the base client.
		 */
		@Override
		protected final void handleOutCommand(String command) throws RalnevanException {
			super.handleOutCommand(command);
		}

		/**
		 * Disables login out of SDK
		 */
		@Override
		protected final void handleLoginSdkOutCallback(String command) throws RalnevanException {
			Logger.warn("JPWebDialog", "Cannot handle login sdk out command:" + command);
		}

		/**
		 * When the webView returns an error we fill the WebView with compatible data to be displayed
		 * to the user describing the error.
		 */
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The failed page is replaced with a local error page before the error is reported, so
			// the user sees this page instead of the WebView's own error screen.
			String title = StringResources.localize("ネットワークエラー");
			String message = StringResources.localize("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
			view.loadData(ApiClientFactory.buildErrorPage(title, message, false), "text/html; charset=utf-8", "UTF-8");
			ErrorDetail errorDetail = new ErrorDetail();
			// The WebView's error code and description are forwarded unchanged.
			errorDetail.setCode(errorCode);
			errorDetail.setDescription(description);
			reportError(errorDetail);
		}

		/**
		 * Passes the given ErrorDetail object to the AdController.
		 * @param errorDetail the error information
		 */
		public final void reportError(ErrorDetail errorDetail) {
			Platform.getInstance(getContext()).getAdController().reportError(errorDetail);
		}

		/**
		 * Shows the progress view of the dashboard.
		 */
		@Override
		protected final void onPageLoadStarted() {
			dashboardView.showProgress();
		}

		/**
		 * Hides the progress view of the dashboard.
		 */
		@Override
		protected final void onLoadFinished() {
			dashboardView.hideProgress();
		}
	}

	private DialogWebViewClient webViewClient;
	private ConfirmChromeClient chromeClient;
	private DashboardView dashboardView;
}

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
    // controller refresh.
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
    // -1 for both sizes is MATCH_PARENT, so the dashboard fills the dialog window.
    setContentView(dashboardView, new RelativeLayout.LayoutParams(-1, -1));
  }

  /**
   * Notifies the ad controller when the dialog stops.
   */
  @Override
  protected final void onStop() {
  	super.onStop();
  	// Runs on every stop, including after dismissal from the footer or from a users_picked or
  	// users_invited command. WebDialogController turns this into one onComplete per listener.
  	Platform.getInstance(getContext()).getAdController().refresh();
  }
  
  /**
   * Intentionally empty.
   */
  @Override
  protected final void onCreate(Bundle paramBundle) {}

  /**
   * Applies the given settings and loads the URL in the dialog's web view.
   * @param paramString the URL to load in the dialog
   * @param paramFeatureFlags Settings for the WebDialog to set before being displayed.
   */
  public final void load(String paramString, FeatureFlags paramFeatureFlags) {
    // Flags are optional. With null flags no timeout is set, the dialog is not shown here, and
    // only the URL load happens.
    if (paramFeatureFlags != null) {
			// sslEnabled picks the value passed as pending loads: 10000 when set, 0 otherwise.
			if (paramFeatureFlags.sslEnabled) {
				startTimeout(10000);
			} else {
				startTimeout(0);
			}
      // debugLogEnabled is what makes load show the dialog; WebDialogController always sets it.
      if (paramFeatureFlags.debugLogEnabled) show();
      boolean bool = paramFeatureFlags.testMode;
			if (webViewClient != null) {
				webViewClient.setTimeoutPending(bool);
			}
		}
		webViewClient.loadUrlSimple(paramString);
	}
  
  /**
   * Starts a timeout for the webView to wait on.
   * @param paramInt the time to timeout
   */
	private void startTimeout(int paramInt) {
		if (webViewClient != null) {
			webViewClient.setPendingLoads(paramInt);
			// The callback is replaced on each call, so only the latest startTimeout decides how a
			// timeout is reported.
			webViewClient.setErrorCallback(new JPWebViewClient.Callback() {
				@Override
				public final void onComplete() {
					String str2;
					String str1;
					// Without a dashboard view the log gets an empty URL.
					if (dashboardView!=null) {
						str2 = dashboardView.getWebView().getUrl();
						str1 = str2;
					} else {
						str1 = "";
					}
					Logger.error("JPWebDialog", "WebView is timeout!");
					Logger.verbose("JPWebDialog", " in " + str1);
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
	public final boolean dispatchKeyEvent(KeyEvent paramKeyEvent) {
		// Order matters. A suppressed long press is consumed first, the dashboard only sees keys
		// while the dialog is showing, and anything left goes to Dialog's default handling.
		boolean result = ((Platform.shouldSuppressLongPress(paramKeyEvent)) || ((isShowing()) && (dashboardView.dispatchKeyEvent(paramKeyEvent)))) || (super.dispatchKeyEvent(paramKeyEvent));
		return result;
	}

	/**
	 * The WebDialog's webViewClient. It forwards ngcore commands to the ad controller and
	 * dismisses the WebDialog when the "users_invited" or "users_picked" commands come in.
	 */
	public final class DialogWebViewClient extends JPWebViewClient {
		/**
		 * Constructor for the DialogWebViewClient instance.  Defaults to super class to set the webView
		 * @param pWebView the caller's webView
		 */
		public DialogWebViewClient(WebView pWebView) {
			super(pWebView);
		}

		/**
		 * Defers to the base client.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView paramWebView, String ngcore) {
			return super.shouldOverrideUrlLoading(paramWebView, ngcore);
		}

		/**
		 * Notifies the AdController that the page finished loading.
		 */
		@Override
		public final void onPageFinished(WebView paramWebView, String paramString) {
			super.onPageFinished(paramWebView, paramString);
			Platform.getInstance(getContext()).getAdController().display(paramString);
		}

		/**
		 * Passes the command path and its fragment parameters to the AdController and dismisses
		 * the dialog for "users_picked" and "users_invited".
		 */
		@Override
		protected final void handleNgcoreCommand2(WebView paramWebView, String paramString, Bundle paramBundle) throws RalnevanException {
			// The base handling runs first. The path with one leading slash removed is the command
			// name: path "/users_picked" gives "users_picked". The encoded fragment carries the
			// parameters.
			super.handleNgcoreCommand2(paramWebView, paramString, paramBundle);
			Uri uri = Uri.parse(paramString);
			String str = uri.getPath();
			if (str.indexOf("/") == 0) str = str.substring(1, str.length());
			HashMap<String,String> tempHashMap = parseQuery(uri.getEncodedFragment());
			Platform.getInstance(getContext()).getAdController().trackEvent(str, tempHashMap);
			// Only these two commands close the dialog; all others are tracked and the dialog
			// stays open.
			if (str.equals("users_picked") || str.equals("users_invited")) dismiss();
		}

		/**
		 * Disables access to session callback handling
		 */
		@Override
		protected final void handleSessionCallback(String paramString) throws RalnevanException {
			// Web content cannot drive session, token, login or logout flows from this dialog;
			// such commands are only logged.
			Logger.warn("JPWebDialog", "Cannot handle session response command:");
			Logger.verbose("JPWebDialog", "command=" + paramString);
		}

		/**
		 * Disables access to OAuth callback handling
		 */
		@Override
		protected final void handleOauthCallback(String paramString) throws RalnevanException {
			Logger.warn("JPWebDialog", "Cannot handle token update command:");
			Logger.verbose("JPWebDialog", "command=" + paramString);
		}

		/**
		 * Disables access to login callback handling
		 */
		@Override
		protected final void handleLoginSession(String paramString) throws RalnevanException {
			Logger.warn("JPWebDialog", "Cannot handle SSO login command:");
			Logger.verbose("JPWebDialog", "command=" + paramString);
		}

		/**
		 * Disables login cancelling
		 */
		@Override
		protected final void handleLoginCancel(String paramString) throws RalnevanException {
			Logger.warn("JPWebDialog", "Cannot handle login cancel command:");
			Logger.verbose("JPWebDialog", "command=" + paramString);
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
		protected final void handleOutCommand(String paramString) throws RalnevanException {
			super.handleOutCommand(paramString);
		}

		/**
		 * Disables login out of SDK
		 */
		@Override
		protected final void handleLoginSdkOutCallback(String paramString) throws RalnevanException {
			Logger.warn("JPWebDialog", "Cannot handle login sdk out command:" + paramString);
		}

		/**
		 * When the webView returns an error we fill the WebView with compatible data to be displayed
		 * to the user describing the error.
		 */
		@Override
		public final void onReceivedError(WebView paramWebView, int paramInt, String paramString1, String paramString2) {
			// The failed page is replaced with a local error page before the error is reported, so
			// the user sees this page instead of the WebView's own error screen.
			String tempString = StringResources.localize("ネットワークエラー");
			String tempString1 = StringResources.localize("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
			paramWebView.loadData(ApiClientFactory.buildErrorPage(tempString, tempString1, false), "text/html; charset=utf-8", "UTF-8");
			ErrorDetail errorDetail = new ErrorDetail();
			// The WebView's error code and description are forwarded unchanged.
			errorDetail.setCode(paramInt);
			errorDetail.setDescription(paramString1);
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

package com.ralnevan.android.webdialog.view;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralnevan.android.AdWebViewClient;
import com.ralnevan.android.DebugConfig;
import com.ralnevan.android.DialogPresenter;
import com.ralnevan.android.Platform;
import com.ralnevan.android.error.RalnevanException;
import com.ralnevan.android.util.StringResources;
import com.ralnevan.android.util.Logger;
import com.ralnevan.android.util.UrlUtils;
import com.ralnevan.android.webdialog.BaseDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement the six ngcore session/login/logout handlers plus onPageLoadStarted
 * and onLoadFinished. The mailto, diary and minimail hooks only log a warning unless overridden.
 */
public abstract class JPWebViewClient extends AdWebViewClient {

    /**
     * Zero disables the timer: startTimeout checks this field, not its own argument. Every error,
     * cancel and expiry path resets it to zero, so it has to be set again before each load that
     * should be timed.
     */
    private int timeoutMillis = 0;
    /**
     * Only the expiry runnable passes this to showConnectionError; the loadUrl failure path passes
     * null instead.
     */
    private JPWebViewClient.Callback errorCallback = null;
    /**
     * Replaced on every loadUrl call, and cleared by loadUrlSimple. While its isHandled() returns
     * true, shouldOverrideUrlLoading swallows every navigation, ngcore commands included.
     */
    protected UrlHandler listener = null;
    /**
     * Created by startTimeout on the calling thread's Looper and nulled by cancelTimeout.
     */
    Handler timeoutHandler = null;
    /**
     * Non-null only while a timeout is armed; startTimeout and cancelTimeout read and write it
     * under the instance lock.
     */
    Timer timeoutTimer = null;
    /**
     * When true at onPageFinished, a new 3000 ms timeout is armed after the finished page's timer
     * is cancelled. It is cleared on error, cancel, expiry and every ngcore command.
     */
    private boolean timeoutPending = false;

    /**
     * Used for loads, for the Activity context and for some replies. Callback methods may instead
     * reply through their own view argument.
     */
    private WebView webView;
    /**
     * Captured once at construction and used only for logging.
     */
    private String userAgent;

    public JPWebViewClient(WebView webView) {
        this.webView = webView;
        userAgent = webView.getSettings().getUserAgentString();
        Logger.debug("JPWebViewClient", "mUserAgent=" + userAgent);
        timeoutMillis = 0;
    }

    /**
     * Credentials are looked up in order: the WebView's stored pair for this host and realm, then
     * the debug config. If neither supplies a match, the request is cancelled.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Logger.debug("JPWebViewClient", "onReceivedHttpAuthRequest:" + host+":"+realm);

        // A stored pair is assumed to be {username, password}.
        String[] userPassword = view.getHttpAuthUsernamePassword(host, realm);
        if (userPassword != null) {
            handler.proceed(userPassword[0], userPassword[1]);
            return;
        }
        Logger.info("JPWebViewClient", "Http Auth is required");
        // A null config means there is no debug config, so the request is cancelled at once.
        JSONObject config = DebugConfig.loadDebugConfig();
        if (config == null) {
            handler.cancel();
            Logger.debug("JPWebViewClient", "There is no development config");
            return;
        }
        try {

            // Expects a "basicAuth" array of objects, each with host, realm, id and password. A
            // missing key anywhere before a match throws JSONException, which cancels the request.
            JSONArray basicAuth = config.getJSONArray("basicAuth");
            boolean authFound = false;
            for (int i=0; i < basicAuth.length(); i++) {
                JSONObject authInfo = basicAuth.getJSONObject(i);
                Logger.debug("JPWebViewClient", "Auth Candidate:" + authInfo);

                String authHost = authInfo.getString("host");
                String authRealm = authInfo.getString("realm");
                String username = authInfo.getString("id");
                String password = authInfo.getString("password");
                // Host and realm must both match exactly and case-sensitively. The first matching
                // entry wins because of the break.
                if (authHost.equals(host) && authRealm.equals(realm)) {
                    handler.proceed(username, password);
                    authFound = true;
                    break;
                }
            }

            if (!authFound) {
                handler.cancel();
                Logger.debug("JPWebViewClient", "There is no auth info in file.  cannot process HTTP Auth");
            }
        } catch (JSONException e) {
            handler.cancel();
            Logger.debug("JPWebViewClient", "cannot process HTTP Auth:", e);
        }
    }

    /**
     * Returning true keeps the WebView from loading the URL itself. The listener check comes
     * first, so a handled listener blocks even ngcore commands.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.debug("JPWebViewClient", "webView.shouldOverrideUrlLoading=" + url);
        CookieManager cookieManager = CookieManager.getInstance();
        Logger.debug("JPWebViewClient", "baseHost=" + getBaseHost(view.getContext()));
        Logger.debug("JPWebViewClient", "CookieManager.getCookie()=" + cookieManager.getCookie(getBaseHost(view.getContext()) + "/"));
        Logger.debug("JPWebViewClient", "CookieManager.hasCookies()=" + cookieManager.hasCookies());

        // Handled listeners consume every navigation without dispatching it.
        if ((listener != null) && (listener.isHandled() == true)) {
            return true;
        }
        // A command is consumed even if its handler throws; the RalnevanException is only logged.
        if (url != null && url.startsWith("ngcore://")) {
            try {
                handleNgcoreCommand(view, url, null);
            } catch (RalnevanException e) {
                Logger.warn("JPWebViewClient", "Unexpected exception is found.", e);
            }
            Logger.debug("JPWebViewClient", "shouldOverrideUrlLoading return true `" + url);
            return true;
        }
        // mailto links are always consumed here and passed to the overridable hook.
        if(url.startsWith("mailto:")) {
        		handleMailtoLink(url);
        		return true;
        }

        // Any other URL is left for the WebView to load normally.
        Logger.debug("JPWebViewClient", "shouldOverrideUrlLoading return false" + url);
        return false;
    }

    /**
     * Used only to log the cookies stored for the server's web URL.
     */
    private static String getBaseHost(Context context) {
        return Platform.getInstance(context).getServerConfig().getWebUrl();
    }

    /**
     * Prefers the callback's view and falls back to the field when it is null. The null encoding
     * lets loadData treat the markup as URL-encoded/plain data.
     */
    private void loadBlankPage(WebView view) {
        WebView wv = webView;
        if (view != null) {
            wv = view;
        }
        String emptyPage = "<html></html>";
        wv.loadData(emptyPage, "text/html", null);
    }

    /**
     * A disallowed page is stopped and replaced by an empty page. In that case neither the timeout
     * nor onPageLoadStarted runs.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.debug("JPWebViewClient", "onPageStarted=" + url);

        if (UrlUtils.isAllowedUrl(url) == false) {
            Logger.error("JPWebViewClient", "Could not load the url:" + url);
            view.stopLoading();
            loadBlankPage(view);
        } else {
            // Arms the timer with the configured value; with timeoutMillis at zero nothing is
            // scheduled.
            this.startTimeout(this.timeoutMillis);
            this.onPageLoadStarted();
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Each subresource is screened too, so one disallowed resource stops and blanks the whole
     * page.
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        Logger.debug("JPWebViewClient", "onLoadResource=" + url);

        if (!UrlUtils.isAllowedUrl(url)) {
            Logger.error("JPWebViewClient", "Could not load the resource url:" + url);
            view.stopLoading();
            loadBlankPage(view);
        } else {
            super.onLoadResource(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.debug("JPWebViewClient", "onPageFinished.url=" + url);
        // Cookies are synced after each finished page so the session survives the process. The
        // load hook runs before the timer is disarmed.
        super.onPageFinished(view, url);
        CookieSyncManager.getInstance().sync();
        this.onLoadFinished();
        this.cancelTimeout();
        // Re-arming uses 3000 ms, but startTimeout still requires timeoutMillis > 0. For example,
        // a pending flag with timeoutMillis 0 arms nothing and just clears the flag.
        if (timeoutPending) {
            this.startTimeout(3000);
            timeoutPending = false;
        }
    }

    /**
     * Resets all timeout state without showing a dialog or calling errorCallback. The page's own
     * error display is all the user sees.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.error("JPWebViewClient", "onReceivedError" + errorCode + ":" + description);
        Logger.debug("JPWebViewClient", " in " + failingUrl);
        this.onLoadFinished();
        this.cancelTimeout();
        this.timeoutMillis = 0;
        timeoutPending = false;
    }

    /**
     * Shows a localized title and message with an OK button through the platform dialog presenter.
     * The callback runs on dismiss and may be null.
     */
    final void showConnectionError(Activity activity, final Callback callback) {
        String message = StringResources.localize("\u30a4\u30f3\u30bf\u30fc\u30cd\u30c3\u30c8\u63a5\u7d9a\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002\u30a4\u30f3\u30bf\u30fc\u30cd\u30c3\u30c8\u63a5\u7d9a\u304c\u6709\u52b9\u306a\u5834\u5408\u3001\u6642\u9593\u3092\u304a\u3044\u3066\u304b\u3089\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002");
        String title = StringResources.localize("\u30b5\u30fc\u30d0\u30fc\u63a5\u7d9a\u30a8\u30e9\u30fc");
        Platform.getInstance(activity).getDialogPresenter().showDialog(activity, title, message, "OK", new DialogPresenter.DismissListener() {
            @Override
            public final void onDismiss() {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Takes effect on the next startTimeout, that is, the next allowed onPageStarted. An already
     * running timer keeps its delay.
     */
    public final void setTimeoutMillis(int value) {
        timeoutMillis = value;
    }

    public final void setErrorCallback(JPWebViewClient.Callback errorCallback) {
        this.errorCallback = errorCallback;
    }

    /**
     * Loads with no listener, which also clears any listener set by an earlier load.
     */
    public final void loadUrlSimple(String url) {

        loadUrl(url, null);
    }

    /**
     * A URL rejected by isLoadableUrl is dropped, and the previous listener stays in place. The
     * WebView's context must be an Activity; the cast happens outside the try.
     */
    public void loadUrl(final String url, UrlHandler listener) {
        if (!UrlUtils.isLoadableUrl(url)) {
            Logger.error("JPWebViewClient", "Could not load the url:" + url);
            return;
        }

        this.listener = listener;
        Activity activity = (Activity)webView.getContext();
        try {
            Logger.debug("JPWebViewClient", "loadUrl.url=" + url);
            // runOnUiThread runs the action at once when already on the UI thread, so a WebView
            // failure in that case reaches the catch below. Otherwise the action is queued, and
            // only posting failures are caught.
            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    webView.loadUrl(url);
                }
            });
        } catch (Exception e) {
            // Unwinds the same state as onReceivedError, but also shows the connection-error
            // dialog with no callback.
            Logger.warn("JPWebViewClient", "loadUrl Error", e);
            this.onLoadFinished();
            this.cancelTimeout();
            this.timeoutMillis = 0;
            timeoutPending = false;
            this.showConnectionError(activity, null);
        }
    }

    /**
     * Resets timeout state and calls onLoadFinished even when nothing is loading. stopLoading
     * itself is posted to the UI thread.
     */
    public void cancelLoading() {
        this.onLoadFinished();
        this.cancelTimeout();
        this.timeoutMillis = 0;
        timeoutPending = false;
        if(webView != null) {
            Activity activity = (Activity)webView.getContext();
            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    webView.stopLoading();
                }
            });
        }
    }

    /**
     * Any earlier timer is cancelled first, so at most one is pending. new Handler() binds to the
     * calling thread's Looper; callers here are WebViewClient callbacks, so expiry runs on that
     * thread.
     */
    private synchronized void startTimeout(int millis) {
        Logger.verbose("JPWebViewClient", "kick Webview timeout:" + millis + "msec");
        if (timeoutTimer != null) {
            this.cancelTimeout();
        }
        // The timer only runs while a timeout value has been set on this client.
        if (this.timeoutMillis > 0) {
            // The task posts to its own handler, since cancelTimeout may clear the field meanwhile.
            final Handler handler = timeoutHandler = new Handler();
            // Each arming starts a fresh non-daemon Timer thread, and cancelTimeout ends it.
            timeoutTimer = new Timer(false);
            // One-shot delay. For example, with timeoutMillis 10000 the task fires 10 s after
            // onPageStarted unless a finish, error, cancel or command disarms it first.
            timeoutTimer.schedule(new TimerTask() {

                @Override
                public final void run() {
                    handler.post(new Runnable() {

                        // On expiry the load is stopped and the dialog shown with errorCallback.
                        // Then the timer and its thread are disposed, and timeoutMillis drops to
                        // 0, so later pages are untimed until setTimeoutMillis is called again.
                        public final void run() {
                            Logger.warn("JPWebViewClient", "Webview loading timeout");
                            Logger.debug("JPWebViewClient", " in " + webView.getUrl());
                            webView.stopLoading();
                            Activity activity = (Activity)webView.getContext();
                            showConnectionError(activity, errorCallback);
                            cancelTimeout();
                            setTimeoutMillis(0);
                            setTimeoutPending(false);
                        }
                    });
                }}, millis);
        }
    }

    /**
     * Safe to call when nothing is armed. cancel stops the timer thread, and purge drops the
     * cancelled task from its queue.
     */
    private synchronized void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutHandler = null;
            timeoutTimer = null;
        }
    }

    /**
     * Lets a caller ask for one follow-up 3000 ms timeout after the next finished page.
     */
    public final void setTimeoutPending(boolean pending) {
        timeoutPending = pending;
    }

    /**
     * Every command first disarms the timeout and clears the pending flag, so a page that sends
     * any command, even an unrecognised one, is no longer timed. Commands are matched by prefix in
     * the order below.
     */
    protected void handleNgcoreCommand(WebView view, String command, Bundle args) throws RalnevanException {
        Logger.debug("JPWebViewClient", "handleNgcoreCommand command=" + command);
        this.cancelTimeout();
        timeoutPending = false;
        if (command.startsWith("ngcore:///session_callback")) {
            this.handleSessionCallback(command);
        } else if (command.startsWith("ngcore:///oauth_callback")) {
            this.handleOauthCallback(command);
        } else if (command.startsWith("ngcore:///login_session")) {
            this.handleLoginSession(command);
        } else if (command.startsWith("ngcore:///login_cancel")) {
            this.handleLoginCancel(command);
        } else if (command.startsWith("ngcore:///logout")) {
            this.handleLogout();
        } else if (command.startsWith("ngcore:///out")) {
            this.handleOutCommand(command);
        } else if (command.startsWith("ngcore:///can_launch")) {
            this.handleCanLaunch(view, command);
        } else if (command.startsWith("ngcore:///get_account")) {
            this.handleGetAccount(view);
        } else if (command.startsWith("ngcore:///webview_api")) {
            // Parameters come from the URL fragment after '#', not from the query. Only
            // can_execute_onetime_command gets a reply, always 1, and it is sent through the field
            // WebView.
            Uri uri = Uri.parse(command);
            String fragment = uri.getEncodedFragment();
            HashMap<String, String> params = parseQuery(fragment);
            String cmd = (params != null) ? params.get("command") : null;
            if(cmd != null && cmd.equals("can_execute_onetime_command")) {
                webView.loadUrl("javascript: recv_can_execute_onetime_command(1)");
            }
        } else if (command.startsWith("ngcore:///open_with_new_view")) {
            // Loads the fragment's url into this client's own WebView through loadUrl, which
            // clears the listener. A missing url does nothing.
            Uri uri = Uri.parse(command);
            String fragment = uri.getEncodedFragment();
            HashMap<String, String> params = parseQuery(fragment);
            String url = (params != null) ? params.get("url") : null;
            if(url != null) {
                this.loadUrl(url, null);
            }
        } else if (command.startsWith("ngcore:///minimail_sent")) {
            this.handleMinimailSenderResponse();
        } else if (command.startsWith("ngcore:///diary_written")) {
            this.handleDiaryWriterResponse();
        } else if (command.startsWith("ngcore:///get_local_files")) {
            this.handleGetLocalFiles(view, command);
        } else if (command.startsWith("ngcore:///login_sdk_out_callback")) {
            this.handleLoginSdkOutCallback(command);
        }
    }

    /**
     * A null fragment returns null and an empty one returns an empty map. Each '&' item needs
     * exactly one '=', and both sides are percent-decoded; a later duplicate key overwrites an
     * earlier one. For example, "a=1&b&c=x=y&d=" gives only {a=1}, since split drops the empty
     * trailing value of "d=".
     */
    protected static HashMap<String, String> parseQuery(String fragment) {
        HashMap<String, String> args = null;
        if (fragment == null) {
            return args;
        }
        args = new HashMap<String, String>();
        String[] query = fragment.split("&");
        for (String item : query) {
            String[] params = item.split("=");
            if (params.length == 2) {
                args.put(Uri.decode(params[0]), Uri.decode(params[1]));
            }
        }
        return args;
    }

    /**
     * These receive the full command URL except handleLogout. Anything they throw is logged by
     * shouldOverrideUrlLoading.
     */
    protected abstract void handleSessionCallback(String url) throws RalnevanException;
    protected abstract void handleOauthCallback(String url) throws RalnevanException;
    protected abstract void handleLoginSession(String url) throws RalnevanException;
    protected abstract void handleLoginCancel(String url) throws RalnevanException;
    protected abstract void handleLogout() throws RalnevanException;
    protected abstract void handleLoginSdkOutCallback(String url) throws RalnevanException;

    /**
     * Replies can_launch(n), where n is the 1-based position of the first colon-separated package
     * that resolves an ACTION_VIEW for url, or 0 if none does. For example, packages "p.a:p.b"
     * with only p.b installed gives can_launch(2). Without packages, any resolving app gives 1.
     * Without url there is no reply.
     */
    private void handleCanLaunch(WebView view, String url) {
        Bundle urlBundle = UrlUtils.parseUrl(url);
        Logger.debug("JPWebViewClient", "urlBundle=" + urlBundle);
        if(urlBundle.containsKey("url")) {
            String urlText = urlBundle.getString("url");

            Uri uri = Uri.parse(urlText);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            List<ResolveInfo> installAppList = webView.getContext().getPackageManager().queryIntentActivities(intent, 0);
            Logger.verbose("JPWebViewClient", "installAppList" + installAppList);
            List<String> packageNameList = new ArrayList<String>();
            for(ResolveInfo ri : installAppList) {
                packageNameList.add(ri.activityInfo.packageName);
            }
            String[] packagesText = null;
            if(urlBundle.containsKey("packages")) {
                String packages = urlBundle.getString("packages");
                if(packages != null && packages.length() > 0) {
                    packagesText = packages.split(":");
                }
            }
            int launchable = 0;
            if(packagesText != null) {
                for (int i=0; i < packagesText.length; i++) {
                    Logger.verbose("JPWebViewClient", "packageName=" + packagesText[i]);
                    if(packageNameList.contains(packagesText[i])) {
                        launchable = i+1;
                        break;
                    }
                }
            }
            else {
                if(packageNameList.size() > 0) {
                    launchable = 1;
                }
            }
            String loadUrl = "javascript:can_launch(" + launchable +");";
            view.loadUrl(loadUrl);
            Logger.debug("JPWebViewClient", "loading url:" + loadUrl);
        }
    }

    /**
     * Opens url in an external app. For the ralnevan-jp scheme, "&packageName=" plus this app's
     * package is appended, so that URL is expected to already carry a query.
     */
    protected void handleOutCommand(String url) throws RalnevanException {
        Bundle urlBundle = UrlUtils.parseUrl(url);
        Logger.debug("JPWebViewClient", "urlBundle=" + urlBundle);
        if(urlBundle.containsKey("url")) {
            String urlText = urlBundle.getString("url");

            Uri uri = Uri.parse(urlText);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            String scheme = intent.getScheme();

            if(scheme.equals("ralnevan-jp")) {
                urlText = urlText + "&packageName=" +  webView.getContext().getPackageName();
                uri = Uri.parse(urlText);
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }

            Logger.debug("JPWebViewClient", "handleNgcoreCommand out uri=" + uri);
            Logger.debug("JPWebViewClient", "handleNgcoreCommand out intent=" + intent);
            List<ResolveInfo> installAppList = webView.getContext().getPackageManager().queryIntentActivities(intent, 0);
            Logger.verbose("JPWebViewClient", "installAppList" + installAppList);
            List<String> packageNameList = new ArrayList<String>();
            for(ResolveInfo ri : installAppList) {
                packageNameList.add(ri.activityInfo.packageName);
                Logger.verbose("JPWebViewClient", " packageNameList.add(" + ri.activityInfo.packageName);
            }

            String[] packagesText = null;
            if(urlBundle.containsKey("packages")) {
                String packages = urlBundle.getString("packages");
                if(packages != null && packages.length() > 0) {
                    packagesText = packages.split(":");
                }
            }
            // With a package list, the first listed package that resolves is targeted with
            // setPackage and started. Otherwise a localized toast is shown.
            if(packagesText != null) {
                boolean exist = false;
                for (int i=0; i < packagesText.length; i++) {
                    Logger.verbose("JPWebViewClient", "startActivity packageName=" + packagesText[i]);
                    if(packageNameList.contains(packagesText[i])) {
                        Logger.verbose("JPWebViewClient", "startActivity packageName found");
                        intent.setPackage(packagesText[i]);
                        webView.getContext().startActivity(intent);
                        exist = true;
                        break;
                    }
                }
                if(!exist) {
                    Logger.verbose("JPWebViewClient", "No available activity for" + intent);
                    Toast.makeText(webView.getContext(),
                            StringResources.localize("端末に該当アプリが設置されていません。"),
                            Toast.LENGTH_SHORT).show();
                }
            }
            else {
                // Without a list, the unrestricted intent is started whenever any activity
                // resolves, and Android picks among them.
                if(packageNameList.size() > 0) {
                    webView.getContext().startActivity(intent);
                }
                else {
                    Logger.verbose("JPWebViewClient", "No available activity for" + intent);
                    Toast.makeText(webView.getContext(),
                            StringResources.localize("端末に該当アプリが設置されていません。"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Sends the first account of type com.google to get_account as a quoted string. No matching
     * account, or a SecurityException from reading accounts, means no reply.
     */
    private void handleGetAccount(WebView view) throws RalnevanException {
        try {
            Account[] accounts = AccountManager.get(webView.getContext().getApplicationContext()).getAccounts();
            for (int i = 0; i < accounts.length; i++) {
                Account account = accounts[i];
                if (account.type.equals("com.google")) {
                    view.loadUrl("javascript:get_account(" + toJsStringLiteral(account.name)
                            + ");");
                    return;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "._-+/=:;,".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * Returns null for null resources or id 0, which getIdentifier returns for an unknown name.
     * The buffer is sized from available() and filled by one read. NO_WRAP keeps the Base64 free
     * of line breaks so it can go into a data URL.
     */
    private static String readResourceAsBase64(Resources resources, int resourceId) {
        String base64Data = null;

        if (resources != null && resourceId != 0) {
            byte[] buf = null;

            InputStream stream = resources.openRawResource(resourceId);
            if(stream != null){
                try{
                    buf = new byte[stream.available()];
                    stream.read(buf);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try{
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (buf != null) {
                base64Data = Base64.encodeToString(buf, Base64.NO_WRAP);
            }
        } else {
            Logger.info("JPWebViewClient", "Invalid resource.");
        }

        return base64Data;
    }

    /**
     * Each comma-separated name must be base.ext after trimming. The first one that is not stops
     * the whole loop, after earlier names have already been answered. For example, on a large
     * landscape screen "login_img.png" looks up drawable
     * ralnevan_custom_login_img_tablet_landscape and replies setLocalFile('login_img.png',
     * 'data:image/png;base64,...'), or null if the drawable is missing.
     */
    private static void handleGetLocalFiles(WebView view, String url) throws RalnevanException {

        Context applicationContext = view.getContext();

        Bundle urlBundle = UrlUtils.parseUrl(url);
        String names = urlBundle.getString("names");

        if(names != null) {
            String[] fileNameArray = names.split(",");
            String[] splitedFileName = null;
            String fileName = null;
            String imageType = null;
            String resourcePrefix = "ralnevan_custom_";
            String tabletSuffix = "_tablet";
            String landscapeSuffix = "_landscape";

            for(String fileNameOrg : fileNameArray) {
            	String trimmedName = fileNameOrg.trim();
                splitedFileName = trimmedName.split("\\.");
                if(splitedFileName == null || splitedFileName.length != 2) {
                    Logger.info("JPWebViewClient", "Failed to get image file's name");
                    return;
                }

                boolean isProfImg = false;
                // Only these two base names get the landscape suffix.
                if("login_img".equals(splitedFileName[0]) || "nickname_img".equals(splitedFileName[0])){
                    isProfImg = true;
                }

                imageType = splitedFileName[1];
                fileName = resourcePrefix + splitedFileName[0];

                boolean isLargeScale = false;
                Activity activity = (Activity)view.getContext();
                if(activity != null){
                    DisplayMetrics metrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    // Screen size is converted to dp. getLargeSize's two values are swapped for
                    // portrait, and the screen counts as large when 75% of it covers both. For
                    // example, if getLargeSize returned {480, 640}, a 800x1280 dp portrait screen
                    // gives 600 >= 480 and 960 >= 640, so it is large.
                    float heightDp = metrics.heightPixels / metrics.density;
                    float widthDp = metrics.widthPixels / metrics.density;
                    float[] largeSizes = BaseDialog.getLargeSize();
                    float minDialogHeight;
                    float minDialogWidth;
                    if(heightDp > widthDp){
                        minDialogHeight = largeSizes[1]; 
                        minDialogWidth = largeSizes[0]; 
                    } else {
                        minDialogHeight = largeSizes[0]; 
                        minDialogWidth = largeSizes[1]; 
                    }

                    if((heightDp * 0.75f) >= minDialogHeight && (widthDp * 0.75f) >= minDialogWidth){
                        isLargeScale = true;
                    }
                }

                if (isLargeScale) {
                    fileName += tabletSuffix;
                }

                boolean isLandscape = false;
                //Allow landscape change if the activity is in landscape mode
                activity = (Activity)view.getContext();
                if(activity != null){
                    Display disp = activity.getWindowManager().getDefaultDisplay();
                    if(disp.getWidth() > disp.getHeight()){
                        isLandscape = true;
                    }
                }

                if (isLandscape && isProfImg) {
                    fileName += landscapeSuffix;
                }

                // Looks the name up among the app's drawables. An unknown name yields 0, which
                // readResourceAsBase64 turns into a null reply.
                int resourceId = applicationContext.getResources().getIdentifier(
                          fileName,
                          "drawable",
                          applicationContext.getPackageName());

                String base64Data = JPWebViewClient.readResourceAsBase64(applicationContext.getResources(), resourceId);
                if(base64Data == null){
                    view.loadUrl("javascript:setLocalFile(" + toJsStringLiteral(trimmedName) + ", null)");
                } else {
                    view.loadUrl("javascript:setLocalFile(" + toJsStringLiteral(trimmedName) + ", "
                            + toJsStringLiteral("data:image/" + imageType + ";base64," + base64Data) + ")");
                }

            }
        } else {
            Logger.info("JPWebViewClient", "Failed to get image files' name");
        }
    }

    /**
     * onPageLoadStarted runs only for allowed pages, after the timeout is armed. onLoadFinished
     * also runs on error, cancel and loadUrl failure, so it may be called when no load is in
     * progress.
     */
    protected abstract void onPageLoadStarted();
    protected abstract void onLoadFinished();

   /**
    * Default hooks only log. shouldOverrideUrlLoading still consumes the mailto link, and
    * handleNgcoreCommand has already disarmed the timeout for the diary and minimail commands.
    */
   protected void handleMailtoLink(String command)
   {
       Logger.warn("JPWebViewClient", "mailto: link detected. handleMailtoLink need to be overridden.");      
   }

   protected void handleDiaryWriterResponse()
   {
       Logger.warn("JPWebViewClient", "handleDiaryWriterResponse need to be overridden.");      
   }

   protected void handleMinimailSenderResponse()
   {
       Logger.warn("JPWebViewClient", "handleMinimailSenderResponse need to be overridden.");      
   }
   
    /**
     * Notified when the connection-error dialog is dismissed.
     */
    public static interface Callback {

        void onComplete();
    }
}

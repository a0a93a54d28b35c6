/*
 * Connects a WebView that shows an ad page to an AdWebViewListener, turning page events and
 * commands sent from the page into calls on that listener. When a page finishes, a 3000 ms timer
 * may start; the page's /promotion_did_finish_loading command, a new load, a cancel or a received
 * error clears it, and if it fires the load is reported as a NETWORK_ERROR failure.
 * handleNgcoreCommand dispatches commands by URI path, with arguments read from the fragment. The
 * login, session and logout handlers only report INTERNAL_ERROR. The timer state sits in two
 * fields, changed only inside synchronized methods.
 */
package com.ralnevan.android.ad.webclient;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.ralnevan.android.AdController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.AdWebViewClient.UrlHandler;
import com.ralnevan.android.ad.AdError;
import com.ralnevan.android.ad.AdError.ErrorType;
import com.ralnevan.android.ad.AdUi;
import com.ralnevan.android.ad.AdUi.OnLeaveApplicationListener;
import com.ralnevan.android.ad.AdUi.OnReceiveAdListener;
import com.ralnevan.android.error.RalnevanException;
import com.ralnevan.android.util.Logger;
import com.ralnevan.android.webdialog.view.JPWebViewClient;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class  AdWebViewClient extends JPWebViewClient {

    /**
     * The client reads the ad, the listeners and the timeout setting through this interface at
     * each event instead of keeping them, so the host can change them between events.
     * isTimeoutEnabled also picks which of two error paths a failed load takes.
     */
    public interface AdWebViewListener {
        void onLoadStart();
        boolean shouldHandleUrl(String url);
        void onLoadError(WebView view);
        void onCanGoBackChanged(boolean canGoBack);
        void onClose();
        AdUi getAd();
        boolean isTimeoutEnabled();
        AdUi.OnLeaveApplicationListener getLeaveListener();
        AdUi.OnReceiveAdListener getReceiveListener();
        void onNetworkError(WebView view);
    }

    protected AdWebViewListener callbacks;
    
    /**
     * The handler and the timer are set together by startCustomTimeout and cleared together by
     * cancelTimeout. A non-null timer means a timeout is pending.
     */
    Handler customTimeoutHandler = null;
    Timer customTimeoutTimer = null;

    public AdWebViewClient(WebView webView, AdWebViewListener callbacks) {
        super(webView);
        this.callbacks = callbacks;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        
        super.onPageFinished(view, url);
        callbacks.onLoadStart();
        
        // The custom timer runs only when isTimeoutEnabled() returns false and the listener
        // accepts this URL. The page then has 3000 ms to send /promotion_did_finish_loading before
        // the load counts as failed.
        if (!callbacks.isTimeoutEnabled() && callbacks.shouldHandleUrl(url)) {
            startCustomTimeout(view);
        }
        
        Logger.debug("AdWebViewClient", "onPageFinished(" + url + ")");        
    }

    /**
     * Any pending timer is replaced first, so a repeated page finish restarts the full 3000 ms
     * window instead of stacking timers. The Handler belongs to the calling thread, the one
     * onPageFinished runs on, so the timeout body runs there and not on the Timer's thread.
     */
    private synchronized void startCustomTimeout(final WebView view) {
        Logger.info("AdWebViewClient", "kick custom timeout:3000msec");
        if (customTimeoutTimer != null) {
            cancelTimeout();
        }
        // The task posts to its own handler, since cancelTimeout may clear the field meanwhile.
        final Handler handler = customTimeoutHandler = new Handler();
        customTimeoutTimer = new Timer(false);
        customTimeoutTimer.schedule(new TimerTask() {
            
            @Override
            public final void run() {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        /* If WebView is still loading, do as error occured. */
                        Logger.warn("AdWebViewClient", "Webview loading timeout");
                        Logger.debug("AdWebViewClient", " in "+view.getUrl());

                        // When the timer fires, the load is stopped, NETWORK_ERROR is reported,
                        // and onLoadError is called. The timer fields are then cleared, so a later
                        // cancel or restart finds nothing pending.
                        view.stopLoading();
                        OnReceiveAdListener listener=callbacks.getReceiveListener();
                        if (listener!=null) {
                            listener.onFailedToReceiveAd(callbacks.getAd(),
                                    new AdError(ErrorType.NETWORK_ERROR));
                        }
                        callbacks.onLoadError(view);
                        cancelTimeout();
                    }
                });
            }
        }, 3000L);

    }

    /**
     * When no timer is pending this only logs, so loads, cancels, errors and the finish command
     * can call it unconditionally. purge drops the cancelled task from the timer's queue.
     */
    private synchronized void cancelTimeout() {
        Logger.info("AdWebViewClient", "stop custom timeout");
        if (customTimeoutTimer != null) {
            customTimeoutTimer.cancel();
            customTimeoutTimer.purge();
            customTimeoutHandler = null;
            customTimeoutTimer = null;
        }
    }
    
    @Override
    public final void loadUrl(String url, UrlHandler listener) {
        // The base class starts the new load, then any timeout left from the previous page is
        // dropped. The next onPageFinished may start a new one.
        super.loadUrl(url, listener);
        cancelTimeout();
    }

    @Override
    public final void cancelLoading() {
        super.cancelLoading();
        cancelTimeout();
    }

    @Override
    protected final void handleNgcoreCommand(WebView view, String command, Bundle args) throws RalnevanException {
        // A command URI without a path is ignored. Any path not matched below goes to the base
        // class.
        Uri uri=Uri.parse(command);
        if ((uri == null) || (uri.getPath() == null))
            return;
        String path = uri.getPath();
        Logger.debug("AdWebViewClient", "handleNgcoreCommand(" + command + "): " + path);
        
        if (path.equals("/dismiss_window")) {
            // The leave listener is read before onClose runs, and onClose runs for every
            // /dismiss_window, with or without a fragment. For example, a fragment "sdk_out=<url>"
            // closes the window, notifies the leave listener and opens that URL outside the app.
            OnLeaveApplicationListener listener = callbacks.getLeaveListener();
            callbacks.onClose();
            String fragment = uri.getEncodedFragment();
            if (fragment != null) {
                HashMap<String, String> map = parseQuery(fragment);
                for(String key : map.keySet()) {
                    if ("sdk_out".equals(key)) {
                        Uri outUri = Uri.parse(map.get(key));
                        if (outUri == null) {
                            Logger.warn("AdWebViewClient", "Illegal url received as ad url:" + map.get(key));
                            return;
                        }
                        if (listener!=null)
                            listener.onLeaveApplication(callbacks.getAd());
                        // ACTION_VIEW with CATEGORY_BROWSABLE and no component lets the system
                        // choose an app able to open the link from a browser.
                        Intent intent = new Intent(Intent.ACTION_VIEW, outUri);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        view.getContext().startActivity(intent);
                    }
                }
            }
        }
        
        else if (path.equals("/promotion_did_finish_loading")) {
            // The page reporting that it loaded ends the custom timeout, and should_open_dialog
            // then decides the result. "1" enables going back and reports the ad as received. Any
            // other value, such as "0", reports NO_FILL and calls onLoadError. If the key is
            // missing, no listener is called.
            cancelTimeout();
            HashMap<String, String> map = parseQuery(uri.getEncodedFragment());
            for(String key : map.keySet()) {
                if ("should_open_dialog".equals(key)) {
                    OnReceiveAdListener listener = callbacks.getReceiveListener();
                    if ("1".equals(map.get(key))) {
                        callbacks.onCanGoBackChanged(true);
                        if (listener!=null)
                            listener.onReceiveAd(callbacks.getAd());
                    }
                    else {
                        callbacks.onCanGoBackChanged(false);
                        if (listener!=null)
                            listener.onFailedToReceiveAd(callbacks.getAd(),
                                    new AdError(ErrorType.NO_FILL));
                        callbacks.onLoadError(view);
                    }
                }
            }
        }
        
        else if (path.equals("/open_dashboard")) {
            HashMap<String, String> map = parseQuery(uri.getEncodedFragment());
            for(String key : map.keySet()) {
                if ("url".equals(key)) {
                    String url = map.get("url");
                    // A listener is added to the shared AdController before open, so an "out"
                    // command from the dashboard is reported as leaving the application. It
                    // removes itself in onComplete, so each opening adds one listener and later
                    // drops it. The cast in open requires the view's context to be an Activity.
                    final Platform platform = Platform.getInstance(view.getContext());
                    final AdController controller = platform.getAdController();
                    controller.addListener(new AdController.AdListener() {
                        
                        @Override
                        public void onNgCommand(String name) {
                            if (name.equals("out")) {
                                OnLeaveApplicationListener listener = callbacks.getLeaveListener();
                                if (listener!=null)
                                    listener.onLeaveApplication(callbacks.getAd());
                            }
                        }
                        
                        @Override
                        public void onComplete() {
                            controller.removeListener(this);
                        }
                    });

                    controller.open((Activity) view.getContext(), url);
                }
            }
        }
        
        else {
            super.handleNgcoreCommand(view, command, args);
        }

    }

    @Override
    protected final void handleSessionCallback(String url) throws RalnevanException {
        // Session, OAuth, login, login-cancel, logout and login SDK-out callbacks get no other
        // handling here. Each one only reports an INTERNAL_ERROR failure to the receive listener,
        // when one is set.
        OnReceiveAdListener listener = callbacks.getReceiveListener();        
        if (listener!=null)
            listener.onFailedToReceiveAd(callbacks.getAd(), new AdError(ErrorType.INTERNAL_ERROR));
    }    

    @Override
    protected final void handleOauthCallback(String url) throws RalnevanException {
        OnReceiveAdListener listener = callbacks.getReceiveListener();        
        if (listener!=null)
            listener.onFailedToReceiveAd(callbacks.getAd(), new AdError(ErrorType.INTERNAL_ERROR));
    }

    @Override
    protected final void handleLoginSession(String url) throws RalnevanException {
        OnReceiveAdListener listener = callbacks.getReceiveListener();        
        if (listener!=null)
            listener.onFailedToReceiveAd(callbacks.getAd(), new AdError(ErrorType.INTERNAL_ERROR));
    }

    @Override
    protected final void handleLoginCancel(String url) throws RalnevanException {
        OnReceiveAdListener listener = callbacks.getReceiveListener();        
        if (listener!=null)
            listener.onFailedToReceiveAd(callbacks.getAd(), new AdError(ErrorType.INTERNAL_ERROR));
    }

    @Override
    protected final void handleLogout() throws RalnevanException {
        OnReceiveAdListener listener = callbacks.getReceiveListener();        
        if (listener!=null)
            listener.onFailedToReceiveAd(callbacks.getAd(), new AdError(ErrorType.INTERNAL_ERROR));
    }

    @Override
    protected final void handleOutCommand(String command) throws RalnevanException {
        
        // The base class handles the out command first, and the leave listener hears of it
        // afterwards.
        super.handleOutCommand(command);
        OnLeaveApplicationListener listener = callbacks.getLeaveListener();
        if (listener!=null)
            listener.onLeaveApplication(callbacks.getAd());
    }

    @Override
    public void onReceivedError(WebView view,
            int errorCode,
            String description, String failingUrl) {
        
        super.onReceivedError(view, errorCode, description, failingUrl);
        // The error ends any pending custom timeout, so the timer cannot report a second failure.
        // With isTimeoutEnabled() true, the listener gets only onNetworkError. Otherwise the same
        // NETWORK_ERROR failure and onLoadError as the timeout path are reported.
        cancelTimeout();
        
        if (callbacks.isTimeoutEnabled()) {
            callbacks.onNetworkError(view);
        }
        else {
            OnReceiveAdListener listener = callbacks.getReceiveListener();
            if (listener != null) {
                listener.onFailedToReceiveAd(callbacks.getAd(), new AdError(ErrorType.NETWORK_ERROR));
            }
            
            callbacks.onLoadError(view);
        }

    }

    /**
     * These two hooks are empty here; subclasses override them, as the offer wall does to show and
     * hide progress.
     */
    @Override
    protected void onPageLoadStarted() {
    }

    @Override
    protected void onLoadFinished() {
    }

    @Override
    protected final void handleLoginSdkOutCallback(String url) throws RalnevanException {
        OnReceiveAdListener listener = callbacks.getReceiveListener();        
        if (listener!=null)
            listener.onFailedToReceiveAd(callbacks.getAd(), new AdError(ErrorType.INTERNAL_ERROR));
    }    

}

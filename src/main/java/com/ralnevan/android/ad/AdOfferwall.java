/*
 * Shows an offerwall page inside a full-screen dialog whose content is a DashboardView wrapping a
 * web view. The constructor builds that view and wires an OfferWallWebViewClient. The client's
 * callbacks read and write this dialog's fields (adLoading, leftApplication, lastUrl) and forward
 * close, progress and back-button state to the dialog and view. show() builds the offerwall URL
 * from the frame id, tracking id and server config, starts loading it, then shows the dialog, so
 * both ids must be set before show(). Reload requests from the view and from refreshAd both go
 * through reloadAd, which either steps back past inline error pages or reloads the offerwall page.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.DialogPresenter;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ad.webclient.OfferWallWebViewClient;
import com.ralnevan.android.util.ApiClientFactory;
import com.ralnevan.android.util.Logger;
import com.ralnevan.android.util.StringResources;
import com.ralnevan.android.webdialog.view.ConfirmChromeClient;
import com.ralnevan.android.webdialog.view.DashboardView;

/**
 * Dialog that shows the offerwall in a web view.
 */
public class AdOfferwall extends Dialog implements AdUi {

    /**
     * Created in the constructor. Its callbacks reach back into this dialog's fields, so it shares
     * state with the dialog rather than keeping its own.
     */
    OfferWallWebViewClient webViewClient;
    DashboardView contentView;
    /**
     * Written in onLoadError just before the error page replaces the content, so it holds the page
     * that failed rather than the data: URL of the error page.
     */
    String lastUrl;
    /**
     * Owned by the web client through setLeftApplication and isLeftApplication; show() resets it
     * to false for each new display.
     */
    boolean leftApplication;
    AdUi.OnLeaveApplicationListener leaveApplicationListener;

    /**
     * Init the offerwall.
     *
     * <p>{@link FrameId#A} will be used as frame_id.</p>
     *
     * @param activity The owner activity
     */
    public AdOfferwall(Activity activity) {
        this(activity, FrameId.A);
    }

    /**
     * Init the offerwall.
     *
     * @param activity The owner activity
     * @param frameId The frame id
     */
    public AdOfferwall(Activity activity, FrameId frameId) {
        // The theme is taken from DashboardView so the offerwall looks like the other dashboard
        // dialogs.
        super(activity, DashboardView.getDialogTheme(activity));
        setOwnerActivity(activity);
        setFrameId(frameId);

        // getOwnerActivity returns what setOwnerActivity just stored; if that is null the
        // constructor stops here and contentView, webViewClient and chromeClient stay unset.
        Activity targetActivity = getOwnerActivity();
        if(targetActivity == null) {
            Logger.error("AdOfferWallDialog", "Failed to initialize RalnevanAdOfferwall due to an internal error.");
            return;
        }

        // The overridden reload tries reloadAd first and falls back to DashboardView's own reload
        // only when reloadAd returns false, that is when the current URL is neither a
        // data:text/html page nor the offerwall path.
        contentView = new DashboardView(targetActivity) {
            @Override
            public final void reload() {
                if(!reloadAd()) {
                    super.reload();
                }
            }
        };
        contentView.setListener(new DashboardView.BackToGameListener() {
            @Override
            public final void onBackToGame() {
                // The back-to-game button dismisses the dialog without cancelling it, so a cancel
                // listener does not fire on this path.
                dismiss();
            }
        });

        webViewClient = new OfferWallWebViewClient(contentView.getWebView(), new OfferWallWebViewClient.OfferWallCallbacks() {

            @Override
            public final boolean shouldHandleUrl(String url) {
              // The client handles only URLs whose path is exactly the offerwall path; the query
              // string is ignored.
              return isOfferwallUrl(url);
            }

            @Override
            public final void onLoadStart() {
                adLoading = true;
            }

            @Override
            public final void setLeftApplication(boolean left) {
                leftApplication = left;
            }

            @Override
            public final boolean isLeftApplication() {
                return leftApplication;
            }

            @Override
            public final void onClose() {
                // A close request from the page cancels the dialog, which on Android fires any
                // cancel listener before dismissing.
                cancel();
            }

            @Override
            public final OnLeaveApplicationListener getLeaveListener() {
                return leaveApplicationListener;
            }

            @Override
            public final OnReceiveAdListener getReceiveListener() {
                // The offerwall reports no receive or fail events, so the client gets null here.
                return null;
            }

            @Override
            public final AdUi getAd() {
                return AdOfferwall.this;
            }

            @Override
            public final void onLoadError(WebView view) {
                // Remember the last real page so it is not overwritten by the error page
                if(!isBlankPage(view.getUrl())) {
                    lastUrl = view.getUrl();
                }
                // The error page is loaded as inline data, which gives it a data:text/html URL;
                // isBlankPage matches that URL, so a later reload steps back past the page.
                view.loadData( ApiClientFactory.buildErrorPage(
                    StringResources.localize("ネットワークエラー"),
                    StringResources.localize("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。"),
                    true), "text/html; charset=utf-8", "UTF-8");
            }

            @Override
            public final void onNetworkError(final WebView view) {
                try {
                    // The error page is loaded only after the user dismisses the native dialog. If
                    // showDialog throws, the catch below skips cancelLoading and adLoading keeps
                    // its value.
                    Platform.getInstance(getOwnerActivity()).getDialogPresenter().showDialog(
                            getOwnerActivity(),
                            StringResources.localize("ネットワークエラー"),
                            StringResources.localize("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。"),
                            StringResources.localize("OK"),
                            new DialogPresenter.DismissListener() {
                              @Override
                              public void onDismiss() {
                                  onLoadError(view);
                              }
                            }
                    );
                    // We want to stop loading page.
                    webViewClient.cancelLoading();
                    // Cleared here because cancelLoading stops the page and onLoadStart will not
                    // run again for it.
                    adLoading = false;
                } catch (Exception ex) {
                    Logger.error("AdOfferWallDialog", "Could not show network error dialog.");
                }
            }

            @Override
            public final void showProgress() {
                contentView.showProgress();
            }

            @Override
            public final void hideProgress() {
                contentView.hideProgress();
            }

            @Override
            public final Activity getActivity() {
                return getOwnerActivity();
            }

            @Override
            public final void setBackEnabled(boolean enabled) {
               // Checked because the view may not exist when the constructor returned early.
               if (contentView != null)
               {
                  contentView.setBackEnabled(enabled);
               }
            };

        });
        contentView.getWebView().setWebViewClient(webViewClient);

        chromeClient = new ConfirmChromeClient();
        contentView.getWebView().setWebChromeClient(chromeClient);
        Logger.debug("AdOfferWallDialog", "mwebviewclient init");

        setContentView(contentView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setFrameId(FrameId id) {
        // Stored without checking; an INVALID id is replaced with FrameId.A only when show() runs.
        frameId = id;
    }

    public void setTrackingId(String id) {
        trackingId = id;
    }

    @Override
    public FrameId getFrameId() {
        return frameId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    @Override
    public void show() {
        // When Platform is null no URL is loaded, but super.show() below still shows the dialog
        // with whatever the web view last held.
        Platform platform = Platform.getInstance(getOwnerActivity());
        if (platform != null) {
            // Initialization runs before the server config is read on the next lines.
            platform.getInitializer().initialize(getOwnerActivity());
            if( this.frameId == FrameId.INVALID )
            {
                Logger.warn("AdOfferWallDialog", "FrameId is not valid value.  It was replaced with FrameId.A.  Please call AdOfferwall(Context,FrameId) or AdOfferwall.setFrameId() before AdOfferwall.loadAd().");
                this.frameId = FrameId.A;
            }

            Uri.Builder builder = Uri.parse(Platform.getInstance(getOwnerActivity()).getServerConfig().getWebUrl()).buildUpon();
            // path() replaces any path on the configured web URL and keeps its host and existing
            // query. For a frame id whose ordinal is 2, the result is the base URL with path
            // /_xpromo_show_offerwall and frame_id=2.
            builder.path("/_xpromo_show_offerwall").appendQueryParameter("frame_id", String.valueOf(this.frameId.ordinal()));

            if(null != this.trackingId) {
                builder.appendQueryParameter("tracking_id", this.trackingId);
            }

            webViewClient.loadUrlSimple(builder.build().toString());

            adLoading = true;
            // Reset on each show so a leave flag from a previous display does not carry over.
            leftApplication = false;
        }
        super.show();
    }

    /**
     * Sets an event listener when "leave application".
     *
     * @param listener The listener
     */
    public void setOnLeaveApplicationListener(OnLeaveApplicationListener listener) {
        this.leaveApplicationListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the dialog do not close it; only the page, the back-to-game button or
        // keys can.
        setCanceledOnTouchOutside(false);
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Keys go to the content view first while the dialog is showing. When the view consumes a
        // key, for example the back key, the dialog's default handling such as cancel on back is
        // skipped.
        if(isShowing()) {
            if(contentView.dispatchKeyEvent(event)) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Matches only the exact path /_xpromo_show_offerwall; a null URL gives false.
     */
    static boolean isOfferwallUrl(String url) {
        if(null != url) {
            Uri parsed = Uri.parse(url);
            if(null != parsed) {
                return "/_xpromo_show_offerwall".equals(parsed.getPath());
            }
        }
        return false;
    }

    static boolean isBlankPage(String url) {
        // A null URL counts as blank, so reloadAd treats a web view with no page yet the same as
        // an error page.
        return null == url ? true : url.startsWith("data:text/html;");
    }

    /**
     * Returns true when it has started a navigation itself, and false when the caller should
     * decide what to do.
     */
    private boolean reloadAd() {
        if(null == this.contentView) {
            return false;
        }

        Logger.verbose("AdOfferWallDialog", "reloading ad:" + this.contentView.getWebView().getUrl());
        if(isBlankPage(this.contentView.getWebView().getUrl())) {
            Logger.verbose("AdOfferWallDialog", "go back to:" + lastUrl);
            WebBackForwardList history = this.contentView.getWebView().copyBackForwardList();
            int currentIndex = history.getCurrentIndex();
            // Count how many history entries to skip to leave the blank/error pages behind
            int backIndex = 1;
            // Example: history [offerwall, error, error] with currentIndex 2. backIndex 1 points
            // at index 1, which is blank, so the loop continues. backIndex 2 points at index 0,
            // which is not blank, so it breaks and goBackOrForward(-2) returns to the offerwall
            // page.
            for(; backIndex <= currentIndex; backIndex ++) {
                WebHistoryItem wbh = history.getItemAtIndex(currentIndex - backIndex);
                if(null == wbh || !isBlankPage(wbh.getUrl())) {
                    break;
                }
            }
            Logger.verbose("AdOfferWallDialog", "goBackOrForward(-" + backIndex + ")");
            this.contentView.getWebView().goBackOrForward( -backIndex );
            adLoading = true;
            return true;
        } else if (isOfferwallUrl(this.contentView.getWebView().getUrl())) {
            Logger.verbose("AdOfferWallDialog", "reloading...");
            this.contentView.getWebView().reload();
            adLoading = true;
            return true;
        } else {
            // Returns false, so a reload from the view falls through to DashboardView's own
            // reload, and refreshAd does nothing.
            Logger.verbose("AdOfferWallDialog", "dont reload.");
        }

        return false;
    }

    @Override
    public void refreshAd() {
        // The boolean is ignored; when reloadAd declines, no other reload is tried on this path.
        reloadAd();
    }

    public void onResume() {
        // WebView.onResume and onPause exist only from API 11, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            contentView.getWebView().onResume();
        }
    }

    public void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            contentView.getWebView().onPause();
        }
    }

    private FrameId frameId;
    private String trackingId;

    private ConfirmChromeClient chromeClient;

    // 広告読み込み中かどうかを表すフラグ
    boolean adLoading;
}

/*
 * Shows a pop-up ad as a fixed-size transparent web view centred over a dimmed, translucent
 * dialog. The constructors create the web view and an AdWebViewClient at once, so loadAd can fetch
 * the page before the dialog is shown. The callbacks update the loading and ready flags, and ready
 * follows the client's canGoBack signal. onCreate attaches the view, sized from dp dimensions that
 * are swapped for landscape. Listener results are delivered through a wrapper that passes at most
 * one result per loadAd call, gated by waitingForAd. refreshAd follows the same steps as the
 * offerwall: it steps back past inline error pages or reloads the pop-up path.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.DialogPresenter;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ad.webclient.AdWebViewClient;
import com.ralnevan.android.util.ApiClientFactory;
import com.ralnevan.android.util.Logger;
import com.ralnevan.android.util.StringResources;
import com.ralnevan.android.webdialog.view.ConfirmChromeClient;
import com.ralnevan.android.webdialog.view.DashboardWebView;

/**
 * Dialog that shows a pop-up ad in a web view.
 */
public class AdPopupDialog extends Dialog implements AdUi {

    /**
     * Init the pop-up.
     *
     * <p>{@link FrameId#A} will be used as frame_id.</p>
     *
     * @param activity The owner activity
     */
    public AdPopupDialog(Activity activity) {
        // The theme must be known before super runs, so a static helper inspects the activity's
        // window flags.
        super(activity, selectTheme(activity));
        setOwnerActivity(activity);

        // initWebView reads getOwnerActivity, so it must come after setOwnerActivity.
        initWebView();
        setFrameId(FrameId.A);
    }

    /**
     * Init the pop-up.
     *
     * @param activity The owner activity
     * @param frameId The frame id
     */
    public AdPopupDialog(Activity activity, FrameId frameId) {
        super(activity, selectTheme(activity));
        setOwnerActivity(activity);

        initWebView();
        setFrameId(frameId);
    }

    @Override
    public void setFrameId(FrameId id) {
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

    /**
     * Checks if the web page has loaded successfully.
     *
     * @return <code>true</code> if the view will be ready to show, <code>false</code> otherwise
     */
    public boolean isReady() {
        // ready mirrors the client's onCanGoBackChanged value; loadAd resets it to false.
        return ready;
    }

    /**
     * Requests to load the ad content.
     */
    public void loadAd() {

        // Set before the early return so that the failure reported below passes the wrapper's
        // waitingForAd check.
        waitingForAd = true;

        Platform platform = Platform.getInstance(webView.getContext());

        // Without a Platform the failure is reported as INTERNAL_ERROR, and only when a listener
        // was set.
        if (platform == null) {
            if (receiveAdListener != null) {
                receiveAdListener.onFailedToReceiveAd(this, new AdError(AdError.ErrorType.INTERNAL_ERROR));
            }
            return;
        }

        // Initialization runs before the server config is read for the URL.
        platform.getInitializer().initialize(webView.getContext());

        if( this.frameId == FrameId.INVALID )
        {
            Logger.warn("AdPopUpDialog", "FrameId is not valid value.  It was replaced with FrameId.A.  Please call AdPopupDialog(Context,FrameId) or AdPopupDialog.setFrameId() before AdPopupDialog.loadAd().");
            this.frameId = FrameId.A;
        }
        Uri.Builder builder = Uri.parse(Platform.getInstance(webView.getContext()).getServerConfig().getWebUrl()).buildUpon();
        // Same URL scheme as the offerwall: the path is replaced by /_xpromo_show_popup and
        // frame_id is the enum ordinal, for example 0 for the first constant.
        builder.path("/_xpromo_show_popup").appendQueryParameter("frame_id", String.valueOf(this.frameId.ordinal()));

        if(null != this.trackingId) {
            builder.appendQueryParameter("tracking_id", this.trackingId);
        }

        webViewClient.loadUrlSimple(builder.build().toString());
        loading = true;
        // A new load makes the dialog not ready until the client reports canGoBack again.
        ready = false;
    }

    /**
     * Sets an event listener when "leave application"
     *
     * @param listener The listener
     */
    public void setOnLeaveApplicationListener(OnLeaveApplicationListener listener) {
        leaveApplicationListener = listener;
    }

    /**
     * Sets an event listener when ad loaded or failed to load
     *
     * @param listener The listener
     */
    public void setOnReceiveAdListener(final OnReceiveAdListener listener) {
        // The wrapper keeps only the first result after each loadAd. For example, if
        // onFailedToReceiveAd and then onReceiveAd arrive, only the failure reaches the delegate,
        // because it clears waitingForAd. Later callbacks are dropped until the next loadAd.
        if (listener == null) {
            receiveAdListener = null;
        } else {
            receiveAdListener = new OnReceiveAdListener() {
                OnReceiveAdListener delegate = listener;

                public void onFailedToReceiveAd(AdUi ad, AdError errorCode) {
                    if (waitingForAd) {
                        delegate.onFailedToReceiveAd(ad, errorCode);
                        waitingForAd = false;
                    }
                }

                public void onReceiveAd(AdUi ad) {
                    if (waitingForAd) {
                        delegate.onReceiveAd(ad);
                        waitingForAd = false;
                    }
                }
            };
        }
    }

    /**
     * Stop loading ad content
     */
    public void stopLoading() {
        // Clears loading but not waitingForAd, so a result arriving afterwards can still reach the
        // listener.
        webViewClient.cancelLoading();
        loading = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs when the dialog is first shown; the web view already exists from the
        // constructor and is only attached here.
        Window window = getWindow();

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        float w, h;
        float density = metrics.density;
        int ww = metrics.widthPixels;
        int hh = metrics.heightPixels;

        // In portrait dimensions[0] is the width and dimensions[1] the height; landscape swaps
        // them. With both at 250 the size is the same either way.
        w = (ww < hh) ? dimensions[0] : dimensions[1];
        h = (ww < hh) ? dimensions[1] : dimensions[0];

        // Converts dp to pixels with rounding: 250 at density 2.0 gives 500.5, which the int cast
        // below makes 500. Values of 0 or less are kept as they are, so layout constants such as
        // -1 (MATCH_PARENT) pass through unchanged.
        w = (w > 0) ? ((density*w)+0.5f) : w;
        h = (h > 0) ? ((density*h)+0.5f) : h;

        dialogLayout = new RelativeLayout(getContext());
        dialogLayout.setGravity(Gravity.CENTER);
        // ARGB with alpha 0x99, a partly transparent black that dims the screen behind the ad.
        dialogLayout.setBackgroundColor(0x99000000);
        // The full-screen layout centres its child, which is how the fixed-size web view ends up
        // in the middle.
        addContentView(dialogLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Web View
        RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams((int)w, (int)h);
        relLayoutParams.setMargins(0, 0, 0, 0);

        webView.setLayoutParams(relLayoutParams);
        dialogLayout.addView(webView);

        Logger.debug("AdPopUpDialog", "Icon & Text, targeted Pop-up("+(int)w+" x "+(int)h+")");

        setCanceledOnTouchOutside(false);

    } // onCreate()

    /**
     * Defaults to the fullscreen translucent theme. It switches to the non-fullscreen variant only
     * when the activity has a window without FLAG_FULLSCREEN. A context that is not an Activity
     * raises ClassCastException, which is logged, and the default is kept.
     */
    private static int selectTheme(Context context) {
        int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        try {
            Activity activity = (Activity)context;
            Window w = activity.getWindow();
            if(null == w) {
                Logger.warn("AdPopUpDialog", "Parent activity is not visible.");
            } else {
                int windowFlags = w.getAttributes().flags;
                boolean isFullscreen = (windowFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
                if(isFullscreen) {
                    Logger.debug("AdPopUpDialog", "The parent of Dialog is fullscreen.");
                } else {
                    Logger.debug("AdPopUpDialog", "The parent of Dialog is not fullscreen.");
                    theme = android.R.style.Theme_Translucent_NoTitleBar;
                }
            }
        } catch(ClassCastException ex) {
            Logger.warn("AdPopUpDialog", "Received context is not a activity.", ex);
        }
        return theme;
    }

    private void initWebView() {
        // Needs the owner activity, so the constructors call this after setOwnerActivity.
        webView = new DashboardWebView(getOwnerActivity());
        WebView wv = webView;
        wv.setBackgroundColor(Color.TRANSPARENT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Software layer rendering on API 11 and later; older versions have no setLayerType.
            wv.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        webViewClient = new AdWebViewClient(wv, new AdWebViewClient.AdWebViewListener() {

            @Override
            public final boolean shouldHandleUrl(String url) {
                // Only URLs whose path is exactly the pop-up path are handled by the client.
                return isPopupUrl(url);
            }

            @Override
            public final void onLoadStart() {
                loading = true;
            }

            @Override
            public final void onLoadError(WebView view) {
                // Both the title and the message of the error page are the same localized string.
                view.loadData(ApiClientFactory.buildErrorPage(
                        StringResources.localize("広告を表示できませんでした"),
                        StringResources.localize("広告を表示できませんでした"),
                        true),
                        "text/html; charset=utf-8", "UTF-8");
            }

            @Override
            public final void onCanGoBackChanged(boolean canGoBack) {
                // The dialog counts as ready once the web view has an earlier history entry to go
                // back to.
                ready = canGoBack;
            }

            @Override
            public final boolean isTimeoutEnabled() {
                // The client's timeout is active only while the dialog reports ready.
                return isReady();
            }

            @Override
            public final void onNetworkError(final WebView view) {
                try {
                    // The context is cast to Activity. A ClassCastException there is caught below
                    // with any other exception, and then stopLoading is skipped.
                    Platform.getInstance(webView.getContext()).getDialogPresenter().showDialog(
                            (Activity)(webView.getContext()),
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
                    stopLoading();
                } catch (Exception ex) {
                    Logger.error("AdPopUpDialog", "Could not show network error dialog.");
                }
            }

            @Override
            public final OnLeaveApplicationListener getLeaveListener() {
                return leaveApplicationListener;
            }

            @Override
            public final AdUi getAd() {
                return AdPopupDialog.this;
            }

            @Override
            public final OnReceiveAdListener getReceiveListener() {
                return receiveAdListener;
            }

            @Override
            public final void onClose() {
                cancel();
            }

        });
        wv.setWebViewClient(webViewClient);

        chromeClient = new ConfirmChromeClient();
        wv.setWebChromeClient(chromeClient);

        // Swallow move events so the page does not scroll
        wv.setOnTouchListener(new View.OnTouchListener(){
           @Override
           public boolean onTouch(final View v, final MotionEvent event){
               if(event.getAction() == MotionEvent.ACTION_MOVE) {
                   return true;
               } else {
                   return false;
               }
           }
        });

        // The scroll bars, focus, selection and zoom are all turned off, so the ad behaves as a
        // static panel inside the dialog.
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv.setHorizontalScrollBarEnabled(false);
        wv.setVerticalScrollBarEnabled(false);
        wv.clearFocus();
        wv.setFocusable(false);
        wv.setSelected(false);
        wv.getSettings().setLightTouchEnabled(false);
        wv.setOnTouchListener(null);
        wv.getSettings().setSupportZoom(false);
}

    /**
     * Matches only the exact path /_xpromo_show_popup; a null URL gives false.
     */
    static boolean isPopupUrl(String url) {
        if(url != null) {
            Uri parsed = Uri.parse(url);
            if(null != parsed) {
                return "/_xpromo_show_popup".equals(parsed.getPath());
            }
        }
        return false;
    }

    private static boolean isBlankPage(String url) {
        // A null URL counts as blank, as do data:text/html pages such as the error page loaded by
        // onLoadError.
        return null == url ? true : url.startsWith("data:text/html;");
    }

    @Override
    public void refreshAd() {
        if(null == webView) {
            return;
        }

        Logger.verbose("AdPopUpDialog", "reloading ad:" + webView.getUrl());
        if(isBlankPage(webView.getUrl())) {
            WebBackForwardList history = webView.copyBackForwardList();
            int currentIndex = history.getCurrentIndex();
            // Count how many history entries to skip to leave the blank/error pages behind
            int backIndex = 1;
            // Example: history [popup, error] with currentIndex 1. backIndex 1 reaches index 0,
            // which is not blank, so it breaks and goBackOrForward(-1) returns to the pop-up page.
            for(; backIndex <= currentIndex; backIndex ++) {
                WebHistoryItem wbh = history.getItemAtIndex(currentIndex - backIndex);
                if(null == wbh || !isBlankPage(wbh.getUrl())) {
                    break;
                }
            }
            Logger.verbose("AdPopUpDialog", "goBackOrForward(-" + backIndex + ")");
            webView.goBackOrForward( -backIndex );
            // Unlike loadAd, ready and waitingForAd are left unchanged here.
            loading = true;
        } else if (isPopupUrl(webView.getUrl())) {
            Logger.verbose("AdPopUpDialog", "reloading...");
            webView.reload();
            loading = true;
        } else {
            // Any other page, such as an external one, is left as it is.
            Logger.verbose("AdPopUpDialog", "dont reload.");
        }
    }

    public void onResume() {
        // WebView.onResume and onPause exist only from API 11, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        }
    }

    public void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        }
    }

    private FrameId frameId;
    private String trackingId;

    /**
     * Package-private so the anonymous client callbacks can read them; they are returned through
     * getReceiveListener and getLeaveListener.
     */
    OnReceiveAdListener receiveAdListener;
    OnLeaveApplicationListener leaveApplicationListener;

    private AdWebViewClient webViewClient;

    /**
     * Created in the constructor and attached to the layout in onCreate.
     */
    WebView webView;

    // Flag represents ready to display pop-up modal window or not.
    boolean ready;

    private ConfirmChromeClient chromeClient;

    // Popupのサイズ
    private static float[] dimensions = new float[] { 250f, 250f };

    /**
     * Set by loadAd and cleared by the listener wrapper after it delivers one result.
     */
    private boolean waitingForAd;

    /**
     * Set by loadAd, onLoadStart and refreshAd, and cleared by stopLoading.
     */
    boolean loading;

    private RelativeLayout dialogLayout;

}

package com.ralnevan.android.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.Platform;
import com.ralnevan.android.ad.webclient.AdWebViewClient;
import com.ralnevan.android.webdialog.view.ConfirmChromeClient;
import com.ralnevan.android.webdialog.view.DashboardWebView;
import com.ralnevan.android.util.ApiClientFactory;
import com.ralnevan.android.util.Logger;
import com.ralnevan.android.util.StringResources;

/**
 * A view for showing an icon list ads. It can be instantiated programmatically
 * or via XML layouts. It fetches an icon list ad from Ralnevan's ad server when
 * {@link AdIconListView#loadAd} is called.
 * <p>
 * To set the desired {@link AdUi.FrameId}, call {@link AdIconListView#setFrameId}.
 * Be sure to call this before {@link AdIconListView#loadAd} to view a
 * particular set of ads.
 * <p>
 * A listener for any ad clicks that leave the application can be added via
 * {@link AdIconListView#setOnLeaveApplicationListener}.
 * <p>
 * A listener for when ads are being fetched can be added via
 * {@link AdIconListView#setOnReceiveAdListener}.
 */
public class AdIconListView extends RelativeLayout implements AdUi {

  /**
   * Height of the icon strip in dp, shared by all instances.
   */
  private static int iconSizeDp = 48;
  private WebView webView;
  private AdWebViewClient webViewClient;
  private ConfirmChromeClient chromeClient;

  /**
   * Mirrors whether the web view can go back. It also decides whether the client's timeout is
   * enabled.
   */
  private boolean ready;
  private boolean loading;
  /**
   * Gates the wrapped receive listener so each loadAd delivers at most one result.
   */
  private boolean awaitingAd;

  private FrameId frameId;
  private OnLeaveApplicationListener leaveAppListener;
  private OnReceiveAdListener receiveAdListener;

  /**
   * Gets the actual height of icon block so the application can adjust the space.
   *
   * @param activity
   *          activity to obtain the screen density.
   */
  public static int getHeightPixels(Activity activity) {
    Display display = activity.getWindowManager().getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);

    // Converts dp to px, rounded to the nearest pixel. Example: 48 × 1.5 = 72 + 0.5 → 72; 48 ×
    // 1.33 = 63.84 + 0.5 → 64.
    return (int) (iconSizeDp * metrics.density + 0.5f);
  }

  /**
   * Constructs an AdIconListView given a context. The default
   * {@link FrameId} of {@link FrameId#A} will be used.
   * 
   * @param context
   *          the context to construct the view in.
   */
  public AdIconListView(Context context) {
    super(context);
    setupWebView(context);
    this.setFrameId(FrameId.A);
  }

  /**
   * Constructs an AdIconListView, given a context an {@link FrameId}.
   * 
   * @param context
   *          the context to construct the view in.
   * @param frameId
   *          the FrameId to associate with all loaded ads.
   */
  public AdIconListView(Context context, FrameId frameId) {
    super(context);
    setupWebView(context);
    this.setFrameId(frameId);
  }

  /**
   * Constructs an AdIconListView given a context and attributes. The
   * default {@link FrameId} of {@link FrameId#A} will be used
   *
   * @param context
   *          the context to construct the view in.
   * @param attrs
   *          Attributes that may be specified in an XML layout.
   */
  public AdIconListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupWebView(context);
    this.setFrameId(FrameId.A);
  }

  /**
   * Constructs an AdIconListView, given a context, attributes, and a default
   * style. The default {@link FrameId} of {@link FrameId#A} will be
   * used.
   *
   * @param context
   *          the context to construct the view in.
   * @param attrs
   *          Attributes that may be specified in an XML layout.
   * @param defStyle
   *          The default style to apply to this view.
   */
  public AdIconListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupWebView(context);
    this.setFrameId(FrameId.A);
  }

  /**
   * Returns whether this view is ready to process user interactions.
   * 
   * @return
   *          {@code true} if the view is ready to be interacted with;
   *          {@code false} otherwise.
   */
  public boolean isReady() {
    return this.ready;
  }

  /**
   * Loads an icon list ad asynchronously. If {@link #setOnReceiveAdListener}
   * has been called, the results of this method will be broadcast via the
   * supplied {@link OnReceiveAdListener}.
   */
  public void loadAd() {
    // Set before anything else so that the failure path below still passes through the wrapped
    // listener.
    this.awaitingAd = true;
    Platform platform = Platform.getInstance(this.webView.getContext());

    // With no platform, the failure is reported (to a listener, if one is set) and nothing is
    // loaded.
    if (platform == null) {
      if (receiveAdListener != null) {
        receiveAdListener.onFailedToReceiveAd(
            this,
            new AdError(AdError.ErrorType.INTERNAL_ERROR));
      }
    } else {
      platform.getInitializer().initialize(this.getContext());
      Uri uri;
      // INVALID is replaced by A for good, so later getFrameId() calls return A.
      if (this.frameId == AdUi.FrameId.INVALID) {
        Logger.warn("RalnevanAdIconListView",
            "FrameId is not valid value.  It was replaced with FrameId.A.  Please call AdIconListView" +
            ".setFrameId() or use AdIconListView(Context, FrameId) constructor before AdIconListView.loadAd().");
        this.frameId = AdUi.FrameId.A;
      }
      Uri.Builder uriBuilder = Uri.parse(Platform.getInstance(
          this.webView.getContext()).getServerConfig().getWebUrl())
          .buildUpon();
      String path = "/_xpromo_show_iconlist";
      // frame_id is the enum's ordinal, so reordering or inserting FrameId constants changes the
      // value the server receives.
      uriBuilder.path(path).appendQueryParameter("frame_id", String.valueOf(this.frameId.ordinal()));
      uri = uriBuilder.build();
      webViewClient.loadUrlSimple(uri.toString());
      this.loading = true;
      // Stays false until the web view reports that it can go back.
      this.ready = false;
    }
  }

  /**
   * Sets an {@link OnLeaveApplicationListener} on the view. If a listener is
   * already set, it will be replaced with {@code listener}.
   * 
   * @param listener
   *          the callback to be invoked when a user taps an ad.
   */
  public void setOnLeaveApplicationListener(OnLeaveApplicationListener listener) {
    this.leaveAppListener = listener;
  }

  /**
   * Sets an {@link AdUi.OnReceiveAdListener} on the view. If a listener is already set, it will be replaced with
   * {@code listener}.
   * 
   * @param listener
   *          the callback to be invoked when icon view is finished loading.
   */
  public void setOnReceiveAdListener(AdUi.OnReceiveAdListener listener) {
    // Each callback passes through only while awaitingAd is set, then clears it. Later results for
    // the same load are dropped until the next loadAd.
    if (listener == null) {
      this.receiveAdListener = null;
    } else {
      final OnReceiveAdListener delegate = listener;
      this.receiveAdListener = new OnReceiveAdListener() {

        @Override
        public void onFailedToReceiveAd(AdUi ad, AdError error) {
          if (awaitingAd) {
            delegate.onFailedToReceiveAd(ad, error);
            awaitingAd = false;
          }
        }

        @Override
        public void onReceiveAd(AdUi ad) {
          if (awaitingAd) {
            delegate.onReceiveAd(ad);
            awaitingAd = false;
          }
        }
      };
    }
  }

  /**
   * Cancels an outstanding ad request, if there is one.
   */
  public void stopLoading() {
    this.webViewClient.cancelLoading();
    this.loading = false;
  }

  /**
   * Sets the current {@link FrameId}. This value will be used during calls to
   * {@link #loadAd} to set the frame ID.
   *
   * @param frameId
   *          the FrameId to use.
   */
  @Override
  public void setFrameId(FrameId frameId) {
    this.frameId = frameId;
  }

  /**
   * Gets the currently set {@link FrameId}.
   *
   * @return the FrameId.
   */
  @Override
  public FrameId getFrameId() {
    return this.frameId;
  }

  private void setupWebView(Context context) {
    this.webView = new DashboardWebView(context);
    this.webView.setBackgroundColor(Color.TRANSPARENT);
    // setLayerType exists only from API 11.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE,
          null);
    }

    this.webViewClient = new AdWebViewClient(this.webView,
        new AdWebViewClient.AdWebViewListener() {

          @Override
          public void onLoadStart() {
            loading = true;
          }

          @Override
          public void onClose() {
          }

          @Override
          public void onCanGoBackChanged(boolean canGoBack) {
            ready = canGoBack;
          }

          @Override
          public OnLeaveApplicationListener getLeaveListener() {
            return leaveAppListener;
          }

          @Override
          public OnReceiveAdListener getReceiveListener() {
            return receiveAdListener;
          }

          @Override
          public AdUi getAd() {
            return AdIconListView.this;
          }

          @Override
          public boolean isTimeoutEnabled() {
            // The timeout is enabled only while the view is ready.
            return isReady();
          }

          @Override
          public boolean shouldHandleUrl(String url) {
            return isIconListUrl(url);
          }

          @Override
          public void onLoadError(final WebView view) {
            // Replaces the failed page with a locally built error page.
            view.loadData(ApiClientFactory.buildErrorPage(StringResources.localize("ネットワークエラー"),
                StringResources.localize("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。"),
                false), "text/html; charset=utf-8", "UTF-8");
          }

          @Override
          public void onNetworkError(final WebView view) {
            try {
              String title = StringResources.localize("ネットワークエラー");
              String message = StringResources.localize("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
              String buttonText = StringResources.localize("OK");
              Platform.getInstance(webView.getContext()).getDialogPresenter()
                  .showDialog((Activity) AdIconListView.this.getContext(), title, message, buttonText, null);
              view.stopLoading();
            } catch (Exception e) {
              Logger.error("RalnevanAdIconListView", "Could not show network error dialog.");
            }
          }
        });
    this.webView.setWebViewClient(this.webViewClient);
    this.chromeClient = new ConfirmChromeClient();
    this.webView.setWebChromeClient(this.chromeClient);
    this.webView.setVerticalScrollbarOverlay(true);
    this.webView.setVerticalScrollBarEnabled(false);
    // setOverScrollMode exists only from API 9.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
      this.webView.setOverScrollMode(OVER_SCROLL_NEVER);
    }

    LayoutParams layoutParams = new LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    layoutParams.setMargins(0, 0, 0, 0);
    this.addView(this.webView, layoutParams);
  }

  /**
   * True only for a URL whose path is exactly /_xpromo_show_iconlist. The query, including
   * frame_id, is ignored, and null gives false.
   */
  private static boolean isIconListUrl(String target) {
    boolean result = false;

    if (target != null) {
      Uri uri = Uri.parse(target);
      if (uri != null) {
        if ("/_xpromo_show_iconlist".equals(uri.getPath())) {
          result = true;
        }
      }
    }

    return result;
  }

  /**
   * URLs starting with "data:text/html;" count as local pages that refreshAd steps back past. A
   * null URL counts too, so a view with no loaded URL takes the step-back branch.
   */
  private static boolean isDataUrl(String target) {
    if (target == null) {
      return true;
    }
    return target.startsWith("data:text/html;");
  }

  @Override
  public void refreshAd() {
    if (this.webView == null) {
      return;
    }
    Logger.verbose("RalnevanAdIconListView", "reloading ad:" + this.webView.getUrl());
    if (isDataUrl(this.webView.getUrl())) {
      // Step back past any locally generated error pages.
      WebBackForwardList wbfl = this.webView.copyBackForwardList();
      int currentIndex = wbfl.getCurrentIndex();
      int i = 1;
      // i counts back from the current entry and stops at the first missing or non-data entry.
      // Example: history [ad, error, error] at index 2 ends with i = 2, returning to the ad.
      for (; i <= currentIndex; i++) {
        WebHistoryItem historyItem = wbfl.getItemAtIndex(currentIndex - i);
        if (historyItem == null) {
          break;
        }
        if (!isDataUrl(historyItem.getUrl())) {
          break;
        }
      }
      Logger.verbose("RalnevanAdIconListView", "goBackOrForward(-" + i + ")");
      this.webView.goBackOrForward(-i);
      loading = true;
    } else if (isIconListUrl(this.webView.getUrl())) {
      Logger.verbose("RalnevanAdIconListView", "reloading...");
      this.webView.reload();
      loading = true;
    } else {
      Logger.verbose("RalnevanAdIconListView", "dont reload.");
    }
  }

  /**
   * Notifies the AdIconListView that the containing Activity has been resumed.
   */
  public void onResume() {
    // WebView.onResume() and onPause() are public only from API 11, so older versions skip the
    // call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      this.webView.onResume();
    }
  }

  /**
   * Notifies the AdIconListView that the containing Activity has been paused.
   */
  public void onPause() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      this.webView.onPause();
    }
  }
}

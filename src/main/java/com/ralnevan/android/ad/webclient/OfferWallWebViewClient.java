/*
 * Drives the offer wall's WebView on top of the ad client, showing progress while a page loads and
 * hiding it when the page finishes, fails or reports the load finished. After each finished page,
 * the wall's back control follows view.canGoBack(). Because the callbacks return true from
 * isTimeoutEnabled by default, the base class starts no custom timer and routes load errors to
 * onNetworkError. When Platform reports isKorea, a failed load goes back a page or clears history
 * later, and "/_from_sdk" URLs open in an outside app.
 */
package com.ralnevan.android.ad.webclient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.ralnevan.android.Platform;
import com.ralnevan.android.util.Logger;

public final class OfferWallWebViewClient extends AdWebViewClient {

    /**
     * This is set when a load error leaves no page to go back to. The next onPageFinished clears
     * the history and resets it.
     */
    private boolean clearHistoryPending = false;
    protected OfferWallCallbacks wallCallbacks;
    public interface OfferWallCallbacks extends AdWebViewListener{
        Activity getActivity();
        void showProgress();
        void setBackEnabled(boolean b);
        void hideProgress();
        void setLeftApplication(boolean left);
        boolean isLeftApplication();
        // The wall's back button follows its page history (setBackEnabled), not the ad's readiness.
        @Override
        default void onCanGoBackChanged(boolean canGoBack) {
        }
        // A failed load shows the network error dialog rather than waiting for the ad page.
        @Override
        default boolean isTimeoutEnabled() {
            return true;
        }
    }
    
    public OfferWallWebViewClient(WebView webView, OfferWallCallbacks callbacks) {
        super(webView, callbacks);
        wallCallbacks = callbacks;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Logger.debug("AdOfferWallWebViewClient", "onPageStarted="+url);
        // The spinner shown here is hidden by onPageFinished, onReceivedError or onLoadFinished.
        showProgress();
    }

    @Override
    public final void onPageFinished(final WebView view, String url) {
        // The base class runs first, then cookies are synced after every finished page. History is
        // cleared before canGoBack is read, so the back control is disabled once history has been
        // cleared.
        super.onPageFinished(view, url);
        CookieSyncManager.getInstance().sync();
        
        if (this.clearHistoryPending) {
            view.clearHistory();
            clearHistoryPending = false;
        }
        
        hideProgress();
        wallCallbacks.setBackEnabled(view.canGoBack());
    }
    
    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.error("AdOfferWallWebViewClient", "onReceivedError" + errorCode + ":" + description);
        Logger.debug("AdOfferWallWebViewClient", " in "+failingUrl);

        // The base handler runs first; it cancels any timeout and, with isTimeoutEnabled() true,
        // calls onNetworkError.
        super.onReceivedError(view, errorCode, description, failingUrl);
                
        //Handle loading errors
        view.stopLoading();
        Platform platform = Platform.getInstance(view.getContext());
        // When isKorea is true, the failed page is replaced by the previous page if there is one.
        // Otherwise it is dropped from history once the next page finishes.
        if (platform.isKorea()) {
            if (view.canGoBack()) {
                view.goBack();
            }
            else {
                this.clearHistoryPending = true; 
            }
        }
        hideProgress();
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.debug("AdOfferWallWebViewClient", "shouldOverrideUrlLoading"+url);

        if (!super.shouldOverrideUrlLoading(view, url)) {
            
            Uri u = Uri.parse(url);
            String path = u.getPath();
            Platform platform = Platform.getInstance(view.getContext());
            if (platform.isKorea() && "/_from_sdk".equals(path)) {
                Logger.debug("AdOfferWallWebViewClient", "show url in default browser:"+url);
                Intent intent = new Intent(Intent.ACTION_VIEW, u);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                view.getContext().startActivity(intent);
            }
            else {
                /* returning false here is normal workflow */
                return false;
            }
            return true;
        }
        else {
            /* returning true here is over ride behavior */
            return true;
        }
    }
    
    @Override
    protected final void handleMailtoLink(String url) {

        // ACTION_SENDTO with the mailto URI as its data opens a mail composer, started from the
        // wall's activity.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(url));
        wallCallbacks.getActivity().startActivity(intent);
    }

    @Override
    protected final void handleDiaryWriterResponse() {
        // Finishing the diary writer or minimail sender flow closes the wall through onClose.
        closeWall();
    }

    @Override
    protected final void handleMinimailSenderResponse() {
        closeWall();
    }

    @Override
    protected final void onPageLoadStarted() {
        showProgress();
    }

    @Override
    protected final void onLoadFinished() {
        hideProgress();
    }

    /**
     * These helpers do nothing when wallCallbacks is null.
     */
    private void closeWall() {
        if (wallCallbacks != null) {
            wallCallbacks.onClose();
        }
    }

    private void showProgress() {
        if (wallCallbacks != null) {
            wallCallbacks.showProgress();
        }
    }

    private void hideProgress() {
        if (wallCallbacks!=null) {
            wallCallbacks.hideProgress();
        }
    }
    
}

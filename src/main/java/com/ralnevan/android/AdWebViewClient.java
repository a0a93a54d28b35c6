/*
 * Abstract WebViewClient base that also declares a callback reporting whether a URL was handled.
 */
package com.ralnevan.android;

import android.webkit.WebViewClient;

public abstract class AdWebViewClient extends WebViewClient
{    
    public interface UrlHandler
    {
        /**
         * @return True if it's handled
         */
        public boolean isHandled();
    }
}

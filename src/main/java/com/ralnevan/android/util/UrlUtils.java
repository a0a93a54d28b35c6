package com.ralnevan.android.util;

import android.net.Uri;
import android.os.Bundle;

/**
 * URL rules of the SDK's web views and the parameters of its ngcore commands.
 */
public final class UrlUtils
{
    /**
     * Pages the web views may show: web pages, the SDK's own data pages and commands.
     */
    public static boolean isAllowedUrl(String url)
    {
        if (url == null)
        {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && (scheme.equals("http") || scheme.equals("https") || scheme.equals("data")
            || scheme.equals("about") || scheme.equals("javascript") || scheme.equals("ngcore"));
    }

    /**
     * Pages the SDK may start loading itself: web pages only.
     */
    public static boolean isLoadableUrl(String url)
    {
        if (url == null)
        {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && (scheme.equals("http") || scheme.equals("https"));
    }

    /**
     * The parameters after '#' of a command such as ngcore:///out#url=...&amp;packages=a:b, decoded.
     */
    public static Bundle parseUrl(String url)
    {
        Bundle bundle = new Bundle();
        int hash = url.indexOf('#');
        if (hash < 0)
        {
            return bundle;
        }
        for (String item : url.substring(hash + 1).split("&"))
        {
            int eq = item.indexOf('=');
            if (eq > 0)
            {
                bundle.putString(Uri.decode(item.substring(0, eq)), Uri.decode(item.substring(eq + 1)));
            }
        }
        return bundle;
    }
}

/*
 * Builds the SDK's service client from the platform's server config and renders the HTML error
 * page used by the ad views.
 */
package com.ralnevan.android.util;

import android.content.Context;
import android.text.TextUtils;

import com.ralnevan.android.Platform;
import com.ralnevan.android.error.RalnevanException;
import com.ralnevan.android.net.RpcClient;

/**
 * The SDK's service client and its error page.
 */
public final class ApiClientFactory
{
    public static RpcClient getRpcClient(Context context) throws RalnevanException
    {
        // Both a null platform and a platform without server config end in RalnevanException, so
        // callers must initialize the platform before asking for a client.
        Platform platform = Platform.getInstance(context);
        if (platform == null || platform.getServerConfig() == null)
        {
            throw new RalnevanException("Platform is not initialized");
        }
        return new RpcClient("http://" + platform.getServerConfig().getApiHost() + "/rpc");
    }

    /**
     * An HTML page with the title and the message; closable adds a close link that the ad views'
     * command handling understands.
     */
    public static String buildErrorPage(String title, String message, boolean closable)
    {
        StringBuilder html = new StringBuilder();
        // Title and message are HTML-escaped, so any markup in them shows as text rather than
        // changing the page.
        html.append("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>")
            .append("<body style=\"background:#fff;color:#222;text-align:center\"><h3>")
            .append(TextUtils.htmlEncode(title)).append("</h3><p>").append(TextUtils.htmlEncode(message)).append("</p>");
        if (closable)
        {
            // The link uses the ngcore dismiss_window command. Its label passes through
            // StringResources, which returns the key unchanged when no loader is set.
            html.append("<p><a href=\"ngcore:///dismiss_window\">").append(TextUtils.htmlEncode(StringResources.localize("閉じる")))
                .append("</a></p>");
        }
        return html.append("</body></html>").toString();
    }
}

/*
 * Writes the SP_SDK_TYPE, SP_SDK_VERSION and SP_SDK_GAME_ID cookies into the WebView cookie store
 * for the configured web URL. It adds SP_SDK_DUID from DuidToken.createToken when Platform reports
 * isJapan. The web URL and API host come from the server config, so that config must already hold
 * them.
 */
package com.ralnevan.android.webdialog;

import android.content.Context;
import android.webkit.CookieManager;

import com.ralnevan.android.ContextInitializer;
import com.ralnevan.android.Platform;
import com.ralnevan.android.error.RalnevanException;
import com.ralnevan.android.token.DuidToken;
import com.ralnevan.android.util.Logger;
import com.ralnevan.android.util.TargetInfo;

public final class LoginController extends ContextInitializer {

    public LoginController() throws RalnevanException {        
        Logger.debug("JPLoginController", "constructor of JPLoginController called");
    }

    @Override
    public void initialize(Context context) {
        String appid = Platform.getInstance(context).getAppId();

        // Create cookie data
        String webUrl = Platform.getInstance(context).getServerConfig().getWebUrl() + "/";
        // The cookie URL is the web URL plus "/", and the domain is the API host with a leading
        // dot. For example, API host "web.example" gives ".web.example", which also covers its
        // subdomains.
        String domain = "." + Platform.getInstance(context).getServerConfig().getApiHost();

        CookieManager cookieManager = CookieManager.getInstance();
        
        cookieManager.setCookie(webUrl, "SP_SDK_TYPE=" + TargetInfo.getTargetWithOs() + ";domain=" + domain);
        cookieManager.setCookie(webUrl, "SP_SDK_VERSION=" + Platform.getSdkVersion() + ";domain=" + domain);
        cookieManager.setCookie(webUrl, "SP_SDK_GAME_ID=" + appid + ";domain=" + domain);
        Platform platform = Platform.getInstance(context);
        if (platform.isJapan()) {
            String duid = DuidToken.createToken(context);
            cookieManager.setCookie(webUrl, "SP_SDK_DUID=" + duid + ";domain=" + domain);
        }
        // The cookies are read back from the store for this log line.
        Logger.debug("JPLoginController", webUrl + "'s cookies" + ":" + cookieManager.getCookie(webUrl));
    }

}

/*
 * Holds the host names and URLs for one server mode in Region.JP. setServerMode fills them from a
 * fixed table per mode, and loadHostConfig can then override them from a JSON object. The getters
 * expose the web domain, the web base URL and pfApiDomain. Right after construction the host
 * fields are null and the mode is PRODUCTION_SANDBOX, so one of the two loaders must run before
 * the getters return hosts.
 */
package com.ralnevan.android.webdialog;

import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.Ralnevan.ServerMode;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.util.Logger;

import org.json.JSONObject;

public final class JPServerConfig extends ServerConfig {

    /**
     * This is the default mode, but the host fields below aren't set from it until setServerMode
     * is called.
     */
    protected ServerMode      serverMode    = ServerMode.PRODUCTION_SANDBOX;

    protected String          domain        = null;

    protected String          baseUrl       = null;

    protected String          sslBaseUrl = null;

    protected String          iapUrl       = null;

    protected String          pfApiDomain   = null;
    
    protected String          analyticsUrl = null;

    public void setServerMode(ServerMode serverMode) {
        this.serverMode = serverMode;
        // Every case sets domain, baseUrl, sslBaseUrl, iapUrl and pfApiDomain. analyticsUrl is set
        // only for PRODUCTION_SERVICE and PRODUCTION_SANDBOX, so other modes keep the analyticsUrl
        // from an earlier call, or null.
        switch (serverMode) {

            case PRODUCTION_SERVICE:
                domain = "prod-web.example";
                baseUrl = "http://prod-web.example";
                sslBaseUrl = "https://prod-secure.example";
                iapUrl = "https://prod-billing.example";
                pfApiDomain = "prod-api.example";
                analyticsUrl = "https://prod-metrics.example";
                break;
            case PRODUCTION_SANDBOX:
                domain = "sandbox-web.example";
                baseUrl = "http://sandbox-web.example";
                sslBaseUrl = "http://sandbox-web.example";
                iapUrl = "http://sandbox-billing.example";
                pfApiDomain = "sandbox-api.example";
                analyticsUrl = "https://sandbox-metrics.example";
                break;
            // This uses the same hosts as PRODUCTION_SERVICE, except that sslBaseUrl uses http.
            case PRODUCTION_SERVICE_NO_SSL:
                domain = "prod-web.example";
                baseUrl = "http://prod-web.example";
                sslBaseUrl = "http://prod-secure.example";
                iapUrl = "https://prod-billing.example";
                pfApiDomain = "prod-api.example";
                break;
            case STAGING_SERVICE:
                domain = "staging-web.example";
                baseUrl = "http://staging-web.example";
                sslBaseUrl = "http://staging-secure.example";
                iapUrl = "https://prod-billing.example";
                pfApiDomain = "prod-api.example";
                break;
            case STAGING_SANDBOX:
                domain = "staging-sandbox-web.example";
                baseUrl = "http://staging-sandbox-web.example";
                sslBaseUrl = "http://staging-sandbox-web.example";
                iapUrl = "http://sandbox-billing.example";
                pfApiDomain = "sandbox-api.example";
                break;
            case TESTING_SERVICE:
                domain = "test-web.example";
                baseUrl = "http://test-web.example";
                sslBaseUrl = "http://test-secure.example";
                iapUrl = "http://dev-billing.example";
                pfApiDomain = "test-api.example";
                break;
            // This gets the same host values as TESTING_SERVICE.
            case TESTING_SANDBOX:
                domain = "test-web.example";
                baseUrl = "http://test-web.example";
                sslBaseUrl = "http://test-secure.example";
                iapUrl = "http://dev-billing.example";
                pfApiDomain = "test-api.example";
                new RuntimeException(serverMode.name() + " in " + Region.JP.name() + " is not implemented yet.  REPLACED WITH TESTING_SERVICE.");
                break;
            case DEVELOPMENT_SERVICE:
                domain = "dev-web.example";
                baseUrl = "http://dev-web.example";
                sslBaseUrl = "http://dev-secure.example";
                iapUrl = "http://dev-billing.example";
                pfApiDomain = "test-api.example";
                break;
            case DEVELOPMENT_SANDBOX:
                domain = "dev-sandbox-web.example";
                baseUrl = "http://dev-sandbox-web.example";
                sslBaseUrl = "http://dev-sandbox-web.example";
                iapUrl = "http://dev-sandbox-billing.example";
                pfApiDomain = "dev-sandbox-api.example";
                break;
            // A mode without a case still becomes serverMode, but every host field keeps its
            // previous value.
            default:
                new RuntimeException(serverMode.name() + " in " + Region.JP.name() + " is not implemented yet.");
                break;

        }
    }

    @Override
    public ServerMode getServerMode() {
        return this.serverMode;
    }

    @Override
    public String getApiHost() {
        return this.domain;
    }

    @Override
    public String getWebUrl() {
        return this.baseUrl;
    }

    @Override
    public String getCdnHost() {
        return this.pfApiDomain;
    }

    @Override
    public Region getRegion() {
        // The region is JP whatever the mode.
        return Region.JP;
    }

    @Override
    public void loadHostConfig(JSONObject jsonObject) {
        boolean updateConfig = false;

        // A key missing from the JSON leaves its field unchanged, and a key that is present
        // overrides the value set by setServerMode.
        String spWebDomain = jsonObject.optString("spWebDomain", null);
        String spWebSSLUrl = jsonObject.optString("spWebSSLUrl", null);
        String pfApiDomain = jsonObject.optString("pfApiDomain", null);

        // iapApiUrlV takes precedence; iapApiUrl is read only when iapApiUrlV is absent.
        String iapApiUrl = jsonObject.optString("iapApiUrlV", null);
        if (iapApiUrl == null) {
            iapApiUrl = jsonObject.optString("iapApiUrl", null);
        }

        if (spWebDomain != null) {
            Logger.debug("JPServerConfig", "Replacing spWebDomain:" + this.domain);
            Logger.debug("JPServerConfig", "Replacing spWebBaseUrl:" + this.baseUrl);

            this.domain = spWebDomain;
            this.baseUrl = "http://" + spWebDomain;

            Logger.debug("JPServerConfig", "New spWebDomain:" + this.domain);
            Logger.debug("JPServerConfig", "New spWebBaseUrl:" + this.baseUrl);
            
            updateConfig = true;
        }

        if (spWebSSLUrl != null) {
            Logger.debug("JPServerConfig", "Replacing spWebSSLUrl:" + this.sslBaseUrl);

            this.sslBaseUrl = spWebSSLUrl;

            Logger.debug("JPServerConfig", "New spWebSSLUrl:" + this.sslBaseUrl);
            
            updateConfig = true;
        }

        if (pfApiDomain != null) {
            Logger.debug("JPServerConfig", "Replacing pfApiDomain:" + this.pfApiDomain);

            this.pfApiDomain = pfApiDomain;

            Logger.debug("JPServerConfig", "New pfApiDomain:%s" + this.pfApiDomain);
            
            updateConfig = true;
        }

        if (iapApiUrl != null) {
            Logger.debug("JPServerConfig", "Replacing iapApiUrl:" + this.iapUrl);

            this.iapUrl = iapApiUrl;

            Logger.debug("JPServerConfig", "New iapApiUrl:" + this.iapUrl);
            
            updateConfig = true;
        }

        // if nothing is updated, log the config JSON
        if (updateConfig == false) {
            Logger.warn("JPServerConfig", "Ralnevan::JPHostConfig::loadConfigFromJson(" + jsonObject.toString() + ") has no effect.");
        }
    }

}

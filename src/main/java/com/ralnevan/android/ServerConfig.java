package com.ralnevan.android;

import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.Ralnevan.ServerMode;

import org.json.JSONObject;

/**
 * Ralnevan service configuration.
 */
public abstract class ServerConfig
{
    /**
     * @return API host.
     */
    public abstract String getApiHost();

    /**
     * @return Web host.
     */
    public abstract String getWebUrl();

    /**
     * @return CDN host.
     */
    public abstract String getCdnHost();

    /**
     * @return Ralnevan region.
     */
    public abstract Region getRegion();

    public abstract ServerMode getServerMode();

    /**
     * For debugging, override the host names with information in the config.
     * @param hostConfig Host configuration information.
     */
    public abstract void loadHostConfig(JSONObject hostConfig);

}

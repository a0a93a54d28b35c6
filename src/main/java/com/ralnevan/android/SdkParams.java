package com.ralnevan.android;

import com.ralnevan.android.util.ParamBag;

/**
 * Holds the SDK client parameters.
 */
public final class SdkParams
{
    private ParamBag params = new ParamBag();

    /**
     * Constructs an SdkParams instance.
     */
    SdkParams()
    {
    }

    /**
    * Sets the key and secret.
    * @param name The key
    * @param value The secret
    */
    public void put(String name, String value)
    {
        params.setKey(name);
        params.setSecret(value);
    }

    /**
    * Gets data params
    * @return return values
    */
    public ParamBag getParams()
    {
        return this.params;
    }
}

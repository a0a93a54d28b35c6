/*
 * Mutable holder of the app's client key and secret; both start null, and only the secret can be
 * read back.
 */
package com.ralnevan.android.util;

/**
 * The app's client key and secret.
 */
public final class ParamBag
{
    private String key;
    private String secret;

    public void setKey(String key)
    {
        this.key = key;
    }

    public void setSecret(String secret)
    {
        this.secret = secret;
    }

    public String getSecret()
    {
        return secret;
    }
}

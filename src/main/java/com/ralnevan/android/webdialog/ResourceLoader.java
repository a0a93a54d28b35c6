package com.ralnevan.android.webdialog;

/**
 * The JP SDK's texts. Its keys are the Japanese texts it shows, so each key is its own text.
 */
public class ResourceLoader
{
    private static final ResourceLoader instance = new ResourceLoader();

    public static ResourceLoader getInstance()
    {
        return instance;
    }

    public String getString(String key)
    {
        return key;
    }
}

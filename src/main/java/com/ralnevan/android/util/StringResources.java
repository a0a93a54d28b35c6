package com.ralnevan.android.util;

import com.ralnevan.android.webdialog.ResourceLoader;

/**
 * The texts the SDK shows, from the region's loader; a key with no loader is shown as it is.
 */
public final class StringResources
{
    private static ResourceLoader loader;

    public static void setLoader(ResourceLoader resourceLoader)
    {
        loader = resourceLoader;
    }

    public static String localize(String key)
    {
        return loader == null ? key : loader.getString(key);
    }
}

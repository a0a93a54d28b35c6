package com.ralnevan.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * What this SDK build is, and whether the host app is a debuggable build.
 */
public final class BuildInfo
{
    private static boolean debugBuild = false;

    public static void initialize(Context context)
    {
        debugBuild = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebugBuild()
    {
        return debugBuild;
    }

    public static String getTarget()
    {
        return "native";
    }

    public static String getSdkVersion()
    {
        return "1.0.0";
    }

    public static String getBuildHash()
    {
        return "local";
    }
}

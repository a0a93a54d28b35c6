package com.ralnevan.android.util;

/**
 * The SDK type sent in the SP_SDK_TYPE cookie: the build target and the OS.
 */
public final class TargetInfo
{
    public static String getTargetWithOs()
    {
        return BuildInfo.getTarget() + "_android";
    }
}

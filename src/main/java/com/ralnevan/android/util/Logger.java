/*
 * Static facade over android.util.Log. Info, warn and error lines are always written. Debug and
 * verbose lines depend on two separate flags, and setting one does not enable the other.
 */
package com.ralnevan.android.util;

import android.util.Log;

/**
 * SDK log over android.util.Log. Debug and verbose lines are written only once DebugConfig
 * enables them.
 */
public final class Logger
{
    /**
     * Both flags start off, so debug and verbose calls are dropped until a setter enables them.
     */
    private static boolean debugLogEnabled = false;
    private static boolean verboseLogEnabled = false;

    public static void setDebugLogEnabled(boolean enabled)
    {
        debugLogEnabled = enabled;
    }

    public static void setVerboseLogEnabled(boolean enabled)
    {
        verboseLogEnabled = enabled;
    }

    /**
     * Only the write is skipped; the caller has already built the message string even when the
     * flag is off.
     */
    public static void verbose(String tag, String msg)
    {
        if (verboseLogEnabled) Log.v(tag, msg);
    }

    public static void verbose(String tag, String msg, Throwable t)
    {
        if (verboseLogEnabled) Log.v(tag, msg, t);
    }

    public static void debug(String tag, String msg)
    {
        if (debugLogEnabled) Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable t)
    {
        if (debugLogEnabled) Log.d(tag, msg, t);
    }

    public static void info(String tag, String msg)
    {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable t)
    {
        Log.i(tag, msg, t);
    }

    public static void warn(String tag, String msg)
    {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable t)
    {
        Log.w(tag, msg, t);
    }

    public static void error(String tag, String msg)
    {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t)
    {
        Log.e(tag, msg, t);
    }
}

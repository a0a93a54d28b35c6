/*
 * Immutable pair of an error code and its text, built by RpcClient from the code and message of a
 * reply's error object.
 */
package com.ralnevan.android.util;

/**
 * An error the ad service answered with.
 */
public final class ErrorInfo
{
    private final int code;
    private final String description;

    public ErrorInfo(int code, String description)
    {
        this.code = code;
        this.description = description;
    }

    public int getCode()
    {
        return code;
    }

    public String getDescription()
    {
        return description;
    }
}

/*
 * Checked exception that carries a message and optionally its cause; ApiClientFactory throws it
 * when the platform has not been initialized.
 */
package com.ralnevan.android.error;

/**
 * Checked exception of the Ralnevan SDK.
 */
public class RalnevanException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RalnevanException(String message)
    {
        super(message);
    }

    public RalnevanException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

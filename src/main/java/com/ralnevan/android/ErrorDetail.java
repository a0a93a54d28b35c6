package com.ralnevan.android;

import com.ralnevan.android.util.ErrorInfo;

/**
 * A class used to represent error details for error callbacks.
 */
public final class ErrorDetail
{
    private int code;
    private String description;

    /**
     * Constructs an ErrorDetail object.
     */
    public ErrorDetail() { }

    /**
     * Constructs an ErrorDetail object with a specified error code and error description.
     * @param code The error code.
     * @param description The error description.
     */
    public ErrorDetail(int code, String description)
    {
        this.code = code;
        this.description = description;
    }
    
    /**
     * Constructs an ErrorDetail object from an ErrorInfo object.
     * @param errorInfo The error info.
     */
    public ErrorDetail(ErrorInfo errorInfo)
    {
        this.code = errorInfo.getCode();
        this.description = errorInfo.getDescription();
    }

    /**
     * Constructs an ErrorDetail object from an ErrorInfo object.
     * @param errorInfo The error info.
     * @param marker Not used.
     */
    public ErrorDetail(ErrorInfo errorInfo, byte marker)
    {
        this.code = errorInfo.getCode();
        this.description = errorInfo.getDescription();
    }
    
    /**
     * Returns an ErrorDetail object's code.
     * @return Error code.
     */
    public int getCode ()
    {
        return this.code;
    }

    /**
     * Sets an ErrorDetail object's code.
     * @param code The error code.
     */
    public void setCode(int code)
    {
        this.code = code;
    }

    /**
     * Returns an ErrorDetail object's description.
     * @return Error description.
     */
    public String getDescription()
    {
        return this.description;
    }

    /**
     * Sets an ErrorDetail object's description.
     * @param description The error description.
     */
    public void setDescription(String description)
    {
        this.description = description;
    }
    
    /**
     * Returns the error code and description as a string.
     * @return Code and description.
     */
    @Override
    public String toString()
    {
        return Integer.toString(this.code) + ":" + this.description;
    }
}

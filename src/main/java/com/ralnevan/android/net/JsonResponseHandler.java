package com.ralnevan.android.net;

import com.ralnevan.android.ErrorDetail;

import org.json.JSONObject;

/**
 * Receives the answer of an RpcClient call on the main thread.
 */
public abstract class JsonResponseHandler
{
    public JsonResponseHandler()
    {
    }

    /**
     * @param listener the caller's listener; the subclass reports to it
     */
    public JsonResponseHandler(Object listener)
    {
    }

    /**
     * The service answered with a result.
     */
    public abstract void onSuccess(JSONObject result);

    /**
     * The service answered with an error.
     */
    public abstract void onFailure(ErrorDetail errorDetail, JSONObject errorResponse);

    /**
     * The service could not be reached or its answer could not be read.
     */
    public abstract void onFailure(Throwable throwable, String failureMessage);
}

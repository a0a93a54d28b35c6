/*
 * Runs one request per call on a shared background pool and delivers the outcome to a
 * JsonResponseHandler on the main looper. call wraps the method and params into a request object,
 * and post sends it over HTTP and parses the reply body. An "error" object in the reply goes to
 * onFailure with an ErrorDetail. Otherwise onSuccess receives the "result" object. Any exception
 * along the way, such as a timeout, an I/O error or a body that is not JSON, goes to onFailure
 * with the Throwable. The handler is never invoked on the worker thread.
 */
package com.ralnevan.android.net;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.ErrorDetail;
import com.ralnevan.android.util.ErrorInfo;
import com.ralnevan.android.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Calls a method of the ad service: a JSON request {"method", "params", "id"} posted over HTTP,
 * answered with {"result": {...}} or {"error": {"code", "message"}}. The call runs off the main
 * thread and the answer is handed to the handler on the main thread.
 */
public final class RpcClient
{
    /**
     * One cached pool is shared by every instance, so concurrent calls run in parallel and their
     * answers may arrive in any order.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Used for both the connect and the read timeout, so a stalled server fails the call after
     * about ten seconds per phase.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final String endpoint;
    /**
     * Bound to the main looper, so every handler callback runs on the UI thread no matter which
     * thread called call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RpcClient(String endpoint)
    {
        this.endpoint = endpoint;
    }

    public void call(final String method, final JSONObject params, final JsonResponseHandler handler)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The id is always 1. If the reply has no "result" object, optJSONObject
                    // yields null and onSuccess receives null.
                    final JSONObject response = post(new JSONObject().put("method", method).put("params", params).put("id", 1));
                    final JSONObject error = response.optJSONObject("error");
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (error != null)
                            {
                                // optInt gives 0 and optString gives "" when code or message is
                                // missing; the whole reply is passed along with the detail.
                                handler.onFailure(new ErrorDetail(new ErrorInfo(error.optInt("code"), error.optString("message"))), response);
                            }
                            else
                            {
                                handler.onSuccess(response.optJSONObject("result"));
                            }
                        }
                    });
                }
                catch (final Exception e)
                {
                    // Reached for network failures and also for a JSONException from an
                    // unparseable body; the message handed on may be null.
                    Logger.warn("RpcClient", method + " failed", e);
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handler.onFailure(e, e.getMessage());
                        }
                    });
                }
            }
        });
    }

    private JSONObject post(JSONObject request) throws Exception
    {
        // A new connection is opened for each call, and the finally block disconnects it even when
        // writing, reading or parsing throws.
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try
        {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.close();
            // A status of 400 or more reads the error stream so that a JSON error body is still
            // parsed. If that stream is null, the loop reads nothing, and parsing the empty body
            // throws into the catch of call.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; )
            {
                body.write(buf, 0, n);
            }
            // The whole body is decoded as UTF-8 before parsing, so a partial or non-JSON reply
            // throws here.
            return new JSONObject(body.toString("UTF-8"));
        }
        finally
        {
            connection.disconnect();
        }
    }
}

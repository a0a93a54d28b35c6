package com.ralnevan.android.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralnevan.android.ErrorDetail;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ad.AdError.ErrorType;
import com.ralnevan.android.error.RalnevanException;
import com.ralnevan.android.net.JsonResponseHandler;
import com.ralnevan.android.net.RpcClient;
import com.ralnevan.android.util.ApiClientFactory;
import com.ralnevan.android.util.Logger;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad event reporting API.
 * <p>
 * Used for sending custom events, or a launch event signaling that the
 * application has been launched, to the Ralnevan servers.
 */
public final class AdEventReporter {

  /**
   * Held weakly so the reporter does not keep the context alive. Once the context is collected,
   * get() returns null, yet every call below needs a live context.
   */
  private WeakReference<Context> contextRef;

  /**
   * Constructs a AdEventReporter.
   * 
   * @param context
   *          the context.
   */
  public AdEventReporter(Context context) {
    this.contextRef = new WeakReference<>(context);
  }

  /**
   * A callback for receiving a response for an issued request from a
   * {@link AdEventReporter}.
   */
  public interface OnSendLaunchEventComplete {
    /**
     * If an issued launch event report was successfully handled.
     * 
     * @param isLaunchBrowser
     *          whether or not the browser should be launched.
     * @param trackingUrl
     *          where the browser should load.
     */
    void onSuccess(boolean isLaunchBrowser, String trackingUrl);

    /**
     * If an issued launch event report encountered an error.
     * 
     * @param adError
     *          {@link AdError} object containing error information.
     */
    void onError(AdError adError);
  }

  /**
   * Reports an install event to Ralnevan.
   * 
   * @param listener
   *          a callback client supplies to be informed about the status of the
   *          request.
   */
  public final void sendLaunchEvent(OnSendLaunchEventComplete listener) {

    String appId = Platform.getInstance(contextRef.get()).getAppId();
    String duid = Platform.getInstance(contextRef.get()).getUuid();
    String androidId = Platform.getInstance(contextRef.get()).getAndroidId();
    // Stays true until a launch report succeeds. Failed, rejected or unparsable reports leave it
    // true, so the next launch sends isFirstLaunch true again.
    boolean isFirstLaunch = contextRef.get()
        .getSharedPreferences("com.ralnevan.android.ad.AdEventReporter.sentLaunchEvents", Context.MODE_PRIVATE)
        .getBoolean("isFirstLaunch", true);

    try {
      RpcClient rpc = ApiClientFactory.getRpcClient(contextRef.get());

      JSONObject request = new JSONObject();
      request.put("appId", appId);
      request.put("duid", duid);
      request.put("deviceType", "androidNative");
      request.put("androidId", androidId);
      request.put("isFirstLaunch", isFirstLaunch);
      // The handler gets a strong reference to the context and keeps it until the response
      // arrives.
      rpc.call("app.fireInstall", request, new LaunchEventHandler(contextRef.get(), listener));
    } catch (JSONException jsone) {
      // Errors raised before the request is sent reach the listener synchronously, on the caller's
      // thread.
      listener.onError(new AdError(ErrorType.INVALID_REQUEST, jsone));
    } catch (RalnevanException e) {
      listener.onError(new AdError(ErrorType.INTERNAL_ERROR, e));
    }
  }

  /**
   * Handles the app.fireInstall response; this is the only place the first-launch flag is cleared.
   */
  private static final class LaunchEventHandler extends JsonResponseHandler {

    protected OnSendLaunchEventComplete listener;
    protected Context context;

    public LaunchEventHandler(Context context, OnSendLaunchEventComplete listener) {
      this.context = context;
      this.listener = listener;
    }

    @Override
    public final void onSuccess(JSONObject response) {
      Logger.debug("RalnevanJsonHttpResponseHandler", "sendLaunchEvent - "
          + "response from server:" + response);
      try {
        // Both fields are read before the flag is cleared. A response missing either becomes
        // INTERNAL_ERROR and keeps isFirstLaunch true.
        String trackingUrl = response.getString("trackingUrl");
        boolean isLaunchBrowser = response.getBoolean("isLaunchBrowser");

        // reset flag on success only.
        final boolean commit =
            context.getSharedPreferences("com.ralnevan.android.ad.AdEventReporter.sentLaunchEvents", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("isFirstLaunch", false)
                .commit();
        // A failed commit is only logged. The listener still gets onSuccess, and the flag stays
        // true for the next launch.
        if (!commit) {
          Logger.error("RalnevanJsonHttpResponseHandler",
              "sendCustomEvent - couldn't write result to SharedPreferences");
        }

        this.listener.onSuccess(isLaunchBrowser, trackingUrl);
      } catch (JSONException jsone) {
        Logger.error("RalnevanJsonHttpResponseHandler",
            "sendLaunchEvent - failed to parse response json: " + jsone.getMessage());
        listener.onError(new AdError(ErrorType.INTERNAL_ERROR, jsone));
      }
    }

    @Override
    public final void onFailure(Throwable throwable, String failureMessage) {
      Logger.error("RalnevanJsonHttpResponseHandler",
          "sendLaunchEvent - request failure due to not connecting to the server: " + throwable.getMessage());
      listener.onError(new AdError(ErrorType.NETWORK_ERROR, throwable));
    }

    @Override
    public final void onFailure(ErrorDetail errorDetail, JSONObject errorResponse) {
      Logger.error("RalnevanJsonHttpResponseHandler", "sendLaunchEvent - "
          + "request failure" + errorDetail.getCode() + " - " + errorDetail.getDescription());
      listener.onError(new AdError(ErrorType.SERVER_ERROR, errorDetail));
    }
  }

  /**
   * Returns whether a custom event with the specified event ID has been sent or
   * not.
   * 
   * @param eventId
   *          an ID for the custom event.
   * 
   * @return
   *          whether the event was reported before or not.
   * @exception java.lang.IllegalArgumentException
   *              if the provided {@code eventId} is empty.
   */
  public final boolean isCustomEventSent(String eventId) {
    if (TextUtils.isEmpty(eventId)) {
      throw new IllegalArgumentException("eventId has no content.");
    }

    // This preferences file is separate from the launch flag and keyed by event ID; a key reads
    // false until a report for that ID has succeeded.
    SharedPreferences sharedPreferences = contextRef.get()
        .getSharedPreferences("com.ralnevan.android.ad.AdEventReporter.sentCustomEvents", Context.MODE_PRIVATE);
    return sharedPreferences.getBoolean(eventId, false);
  }

  /**
   * A callback for receiving a response for an issued request from a
   * {@link AdEventReporter}.
   */
  public interface OnSendCustomEventComplete {
    /**
     * If an issued custom event report was successfully handled.
     */
    void onSuccess();

    /**
     * If an issued custom event report encountered an error.
     * 
     * @param adError
     *          {@link AdError} object containing error information.
     */
    void onError(AdError adError);
  }

  /**
   * Marks the event as sent on any successful response; the body is not inspected.
   */
  private static final class CustomEventHandler extends JsonResponseHandler {

    protected OnSendCustomEventComplete listener;
    protected Context context;
    protected String eventId;

    CustomEventHandler(
        Context context, String eventId, OnSendCustomEventComplete listener) {
      super(listener);
      this.listener = listener;
      this.context = context;
      this.eventId = eventId;
    }

    @Override
    public final void onSuccess(JSONObject response) {
      Logger.debug("RalnevanJsonHttpResponseHandler",
          "sendCustomEvent - response from server:" + response);
      // Committed synchronously before onSuccess, so isCustomEventSent already returns true inside
      // the listener unless the commit failed.
      final boolean commit = context
          .getSharedPreferences("com.ralnevan.android.ad.AdEventReporter.sentCustomEvents", Context.MODE_PRIVATE)
          .edit()
          .putBoolean(eventId, true)
          .commit();
      if (!commit) {
        Logger.error("RalnevanJsonHttpResponseHandler", "sendCustomEvent - couldn't write result to SharedPreferences");
      }
      this.listener.onSuccess();
    }

    @Override
    public final void onFailure(Throwable throwable, String failureMessage) {
      Logger.error("RalnevanJsonHttpResponseHandler",
          "sendCustomEvent - request failure due to not connecting to the server: " + throwable.getMessage());
      listener.onError(new AdError(ErrorType.NETWORK_ERROR, throwable));
    }

    @Override
    public final void onFailure(ErrorDetail errorDetail, JSONObject errorResponse) {
      Logger.error("RalnevanJsonHttpResponseHandler",
          "sendCustomEvent - request failure" + errorDetail.getCode() + " - " + errorDetail.getDescription());
      listener.onError(new AdError(ErrorType.SERVER_ERROR, errorDetail));
    }
  }

  /**
   * Issues a custom event report to Ralnevan.
   * 
   * @param eventId
   *          an ID for the custom event.
   * @param listener
   *          a callback client supplies to be informed about the status of the
   *          request.
   * @exception java.lang.IllegalArgumentException
   *              if the provided {@code eventId} is empty.
   */
  public final void sendCustomEvent(final String eventId, OnSendCustomEventComplete listener) {
    // Null is rejected too. Sending does not consult isCustomEventSent, so callers that want one
    // report per event must check it first.
    if (TextUtils.isEmpty(eventId)) {
      throw new IllegalArgumentException("eventId has no content.");
    }

    String duid = Platform.getInstance(contextRef.get()).getUuid();

    try {
      RpcClient rpc = ApiClientFactory.getRpcClient(contextRef.get());

      JSONObject request = new JSONObject();
      // The literal "@app" is sent here, not the app ID that sendLaunchEvent uses.
      request.put("appId", "@app");
      request.put("duid", duid);
      request.put("eventId", eventId);
      rpc.call("app.fireCustomEvent", request, new CustomEventHandler(contextRef.get(), eventId, listener));
    } catch (JSONException jsone) {
      listener.onError(new AdError(ErrorType.INVALID_REQUEST, jsone));
    } catch (RalnevanException e) {
      listener.onError(new AdError(ErrorType.INTERNAL_ERROR, e));
    }
  }
}

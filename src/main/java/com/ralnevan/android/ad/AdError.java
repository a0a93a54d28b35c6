package com.ralnevan.android.ad;

import com.ralnevan.android.ErrorDetail;

/**
 * Details of an error encountered by the SDK.
 * <p>
 * An error object, of this type, is passed to some <b>On*Listener</b> types. It
 * contains some details as to what error occurred.
 */
public class AdError {

  /**
   * The type of error that occurred.
   */
  public enum ErrorType {

    /**
     * There was an internal error in the SDK.
     */
    INTERNAL_ERROR,

    /**
     * The application made an invalid request to the SDK.
     */
    INVALID_REQUEST,

    /**
     * There was an error in the network communication.
     */
    NETWORK_ERROR,

    /**
     * There are currently no ads to serve.
     */
    NO_FILL,

    /**
     * There was an error on the server.
     */
    SERVER_ERROR
  }

  private ErrorType type;
  private int code;
  private String description;

  public AdError(ErrorType type) {
    // No code or description: getCode() returns 0 and getDescription() returns an empty string.
    this(type, 0, "");
  }

  public AdError(ErrorType type, Throwable throwable) {
    // The code stays 0, and the description is the throwable's message, which may be null. The
    // throwable itself must be non-null.
    this(type, 0, throwable.getMessage());
  }

  public AdError(ErrorType type, ErrorDetail errorDetail) {
    // errorDetail must be non-null; its code and description are copied at construction.
    this(type, errorDetail.getCode(), errorDetail.getDescription());
  }

  public AdError(ErrorType type, int code, String description) {
    this.type = type;
    this.code = code;
    this.description = description;
  }

  /**
   * The type of error that occurred.
   */
  public ErrorType getErrorType() {
    return this.type;
  }

  /**
   * The error code, or {@code 0} if none was given.
   */
  public int getCode() {
    return this.code;
  }

  /**
   * A description as to what exactly went wrong.
   */
  public String getDescription() {
    return this.description;
  }

  @Override
  public String toString() {
    // type must be non-null here. Example: new AdError(ErrorType.NO_FILL) prints
    // "Type=NO_FILL,Code=0,Description=".
    return "Type=" + this.type.name()
        + ",Code=" + this.code
        + ",Description=" + this.description;
  }
}

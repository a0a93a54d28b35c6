package com.ralnevan.android.token;

import android.content.Context;

import com.ralnevan.android.Platform;
import com.ralnevan.android.util.JwtEncoder;
import com.ralnevan.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DUID token factory.
 * <p>
 * This class is used by the Ralnevan library in order to create a JSON Web Token
 * containing DUID-related information.
 */
public final class DuidToken {

  /**
   * Creates a DUID token.
   * 
   * <p>jti: DUID UUID<br />iat: Issued at timestamp<br />iss: JWT issuer
   * Application ID<br />HMAC: Application's secret key</p>
   * 
   * @return An encoded DUID token.
   */
  public static String createToken(Context context) {
    JSONObject duidClaims = buildClaims(context);
    Logger.verbose("EventBase", "getDuidObject = " + duidClaims.toString());

    Platform platform = Platform.getInstance(context);
    String secret = platform.getClientInfo().getParams().getSecret();
    // Signed with HS256 using the app's secret, so verifying the token needs the same secret.
    return JwtEncoder.encode(duidClaims, secret,
        "HS256");
  }

  private static JSONObject buildClaims(Context context) {
    
    String duid = Platform.getInstance(context).getUuid();
    // iat holds milliseconds since the epoch, not seconds, and is stored as a double.
    double timestamp = (double) System.currentTimeMillis();
    String appId = Platform.getInstance(context).getAppId();
    
    JSONObject duidObject = new JSONObject();
    try {
      duidObject.put("jti", duid);
      duidObject.put("iat", timestamp);
      duidObject.put("iss", appId);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return duidObject;
  }
}

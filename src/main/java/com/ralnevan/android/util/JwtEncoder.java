/*
 * Produces header.claims.signature. Both JSON parts are UTF-8 encoded as unpadded Base64url and
 * signed with HMAC-SHA256 under the secret's UTF-8 bytes.
 */
package com.ralnevan.android.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs claims as a compact JSON Web Token. Only HS256 is supported.
 */
public final class JwtEncoder
{
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encode(JSONObject claims, String secret, String alg)
    {
        // Any alg other than exactly "HS256", null included, throws before anything is built.
        if (!"HS256".equals(alg))
        {
            throw new IllegalArgumentException("unsupported alg: " + alg);
        }
        try
        {
            JSONObject header = new JSONObject().put("typ", "JWT").put("alg", alg);
            String signingInput = base64Url(header.toString().getBytes(UTF8)) + "."
                + base64Url(claims.toString().getBytes(UTF8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(UTF8), "HmacSHA256"));
            // The MAC covers the first two parts joined by a dot, exactly as they appear in the
            // token, so a verifier recomputes it over that same text.
            return signingInput + "." + base64Url(mac.doFinal(signingInput.getBytes(UTF8)));
        }
        catch (JSONException e)
        {
            // JSON and crypto failures are rethrown unchecked, so callers declare no checked
            // exceptions.
            throw new IllegalStateException(e);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(byte[] data)
    {
        // URL-safe, without padding and without line breaks, as the compact token form requires;
        // PlatformTest uses the same flags.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}

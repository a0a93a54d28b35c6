/*
 * Robolectric tests of the ad library's setup after Host.prepare. They check the platform's app
 * id, sandbox server mode, host-based URLs, secret and Japan flag. They verify the DUID token by
 * recomputing its HMAC and read back the cookies the initializer sets. They also cover UrlUtils
 * command parsing and URL rules, and the Region lookups with their fallback.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.CookieManager;

import com.ralnevan.android.token.DuidToken;
import com.ralnevan.android.util.UrlUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.lorvavo.nagisa.android.polygongirl.Host;

/**
 * The ad library's start from the app's own config, its DUID token and cookies, and its command
 * parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    /**
     * Must match the secret in the test app's config, because the token signature is recomputed
     * with it.
     */
    private static final String TEST_SECRET = "polygongirl-test-secret";
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, ahead of any Platform.getInstance call.
        Host.prepare();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void thePlatformStartsFromTheShippedConfigWithTheHostOverride() {
        Platform platform = Platform.getInstance(context);
        assertEquals("polygongirl", platform.getAppId());
        assertEquals(Ralnevan.ServerMode.PRODUCTION_SANDBOX, platform.getServerConfig().getServerMode());
        // The web URL is http plus the overridden host, while the API host is the bare host.
        assertEquals("http://" + Host.adService.getHost(), platform.getServerConfig().getWebUrl());
        assertEquals(Host.adService.getHost(), platform.getServerConfig().getApiHost());
        assertEquals(TEST_SECRET, platform.getClientInfo().getParams().getSecret());
        assertTrue(platform.isJapan());
    }

    @Test
    public void theDuidTokenIsSignedWithTheAppSecretAndTheCookiesCarryIt() throws Exception {
        Platform platform = Platform.getInstance(context);
        String token = DuidToken.createToken(context);
        // The dot is escaped because split takes a regex; a compact token splits into header,
        // claims and signature.
        String[] parts = token.split("\\.");
        assertEquals(3, parts.length);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(TEST_SECRET.getBytes("UTF-8"), "HmacSHA256"));
        // Uses the same Base64 flags as JwtEncoder, so the recomputed signature must match the
        // token's third part exactly.
        String signature = Base64.encodeToString(mac.doFinal((parts[0] + "." + parts[1]).getBytes("UTF-8")),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        assertEquals(signature, parts[2]);
        JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8"));
        // The claims carry the platform's UUID as jti and the app id as iss.
        assertEquals(platform.getUuid(), claims.getString("jti"));
        assertEquals("polygongirl", claims.getString("iss"));
        assertEquals("HS256", new JSONObject(new String(Base64.decode(parts[0], Base64.URL_SAFE), "UTF-8")).getString("alg"));

        // The initializer sets the cookies, which are then read back for the web URL with a
        // trailing slash.
        platform.getInitializer().initialize(context);
        String cookies = CookieManager.getInstance().getCookie(platform.getServerConfig().getWebUrl() + "/");
        assertTrue(cookies, cookies.contains("SP_SDK_TYPE=native_android"));
        assertTrue(cookies, cookies.contains("SP_SDK_VERSION=1.0.0"));
        assertTrue(cookies, cookies.contains("SP_SDK_GAME_ID=polygongirl"));
        // Only the header part and its dot are checked, which is enough to show the cookie carries
        // this token's header.
        assertTrue(cookies, cookies.contains("SP_SDK_DUID=" + parts[0] + "."));
    }

    @Test
    public void commandParametersAndRegionsAreParsed() {
        // Values are percent-decoded: %3A, %2F, %3F and %3D become ":", "/", "?" and "=", while
        // the colons in packages pass through unchanged.
        Bundle out = UrlUtils.parseUrl("ngcore:///out#url=http%3A%2F%2Fexample.test%2Fapp%3Fa%3D1&packages=a.b:c.d");
        assertEquals("http://example.test/app?a=1", out.getString("url"));
        assertEquals("a.b:c.d", out.getString("packages"));
        assertEquals("icon.png,logo.png", UrlUtils.parseUrl("ngcore:///get_local_files#names=icon.png%2Clogo.png").getString("names"));
        // A command with no '#' yields an empty bundle.
        assertTrue(UrlUtils.parseUrl("ngcore:///can_launch").isEmpty());
        assertTrue(UrlUtils.isLoadableUrl("http://127.0.0.1/x"));
        // ngcore URLs are allowed in the web views but are not loadable by the SDK itself.
        assertTrue(!UrlUtils.isLoadableUrl("ngcore:///out") && UrlUtils.isAllowedUrl("ngcore:///out"));
        assertTrue(!UrlUtils.isAllowedUrl("file:///sdcard/x"));

        assertEquals(Ralnevan.Region.KR, Ralnevan.Region.fromString("KR"));
        // An unknown code such as "XX" and an out-of-range number such as 42 both fall back to JP.
        assertEquals(Ralnevan.Region.JP, Ralnevan.Region.fromString("XX"));
        assertEquals(Ralnevan.Region.CN, Ralnevan.Region.fromInt(2));
        assertEquals(Ralnevan.Region.JP, Ralnevan.Region.fromInt(42));
    }
}

/*
 * Stand-in for Twitter's sign-in (OAuth 1.0a) and posting service: a sign-in service is not
 * rebuilt, this is a small HTTP server on this machine that twitter4j is pointed at through its
 * own system properties (see configure). It issues request tokens, serves an authorization page
 * that sends the browser on to the app's callback with a verifier, exchanges a known verifier for
 * an access token, and records the posts (text, and whether an image came with it) of a known
 * access token. Signatures are not checked; unknown tokens and verifiers are refused.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TwitterStandIn {

    /** A post the service accepted. */
    public static class Post {
        public final String text;
        public final boolean withImage;

        Post(String text, boolean withImage) {
            this.text = text;
            this.withImage = withImage;
        }
    }

    private static final String CREATED_AT = "Wed Dec 16 11:00:00 +0000 2026";

    private final HttpServer server;
    private final AtomicInteger next = new AtomicInteger(1);
    /** request token to the callback it was asked with */
    private final Map<String, String> requestTokens = new ConcurrentHashMap<String, String>();
    /** verifier to the request token it was given for */
    private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
    /** access token to its secret */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
    public final List<Post> posts = new ArrayList<Post>();

    public TwitterStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oauth/request_token", this::requestToken);
        server.createContext("/oauth/authorize", this::authorize);
        server.createContext("/oauth/access_token", this::accessToken);
        server.createContext("/1.1/statuses/", this::update);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points twitter4j at this server through its own system properties. */
    public void configure() {
        System.setProperty("twitter4j.http.useSSL", "false");
        System.setProperty("twitter4j.restBaseURL", getBaseUrl() + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", getBaseUrl() + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", getBaseUrl() + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", getBaseUrl() + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", getBaseUrl() + "/oauth/access_token");
    }

    public void stop() {
        server.stop(0);
    }

    private void requestToken(HttpExchange exchange) throws IOException {
        Map<String, String> oauth = oauthParams(exchange);
        oauth.putAll(query(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        String token = "request-" + next.getAndIncrement();
        requestTokens.put(token, oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : "oob");
        AdServiceStandIn.send(exchange, 200, "application/x-www-form-urlencoded",
                "oauth_token=" + token + "&oauth_token_secret=" + token + "-secret&oauth_callback_confirmed=true");
    }

    /** The page the user signs in on; here it signs in at once and sends the browser on. */
    private void authorize(HttpExchange exchange) throws IOException {
        String token = query(exchange.getRequestURI().getRawQuery()).get("oauth_token");
        String callback = token == null ? null : requestTokens.get(token);
        if (callback == null) {
            AdServiceStandIn.send(exchange, 401, "text/plain", "unknown request token");
            return;
        }
        String verifier = "verifier-" + next.getAndIncrement();
        verifiers.put(verifier, token);
        String target = callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier;
        exchange.getResponseHeaders().set("Location", target);
        AdServiceStandIn.send(exchange, 302, "text/html; charset=utf-8",
                "<html><body><a id=\"callback\" href=\"" + target + "\">Back to the app</a></body></html>");
    }

    private void accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> oauth = oauthParams(exchange);
        oauth.putAll(query(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        String verifier = oauth.get("oauth_verifier");
        String token = verifier == null ? null : verifiers.remove(verifier);
        if (token == null || !token.equals(oauth.get("oauth_token"))) {
            AdServiceStandIn.send(exchange, 401, "text/plain", "invalid verifier");
            return;
        }
        requestTokens.remove(token);
        String access = "access-" + next.getAndIncrement();
        accessTokens.put(access, access + "-secret");
        AdServiceStandIn.send(exchange, 200, "application/x-www-form-urlencoded",
                "oauth_token=" + access + "&oauth_token_secret=" + access + "-secret&user_id=1&screen_name=player");
    }

    private void update(HttpExchange exchange) throws IOException {
        String token = oauthParams(exchange).get("oauth_token");
        if (token == null || !accessTokens.containsKey(token)) {
            AdServiceStandIn.send(exchange, 401, "application/json",
                    "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}");
            return;
        }
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String text;
        boolean withImage = false;
        if (type != null && type.startsWith("multipart/form-data")) {
            text = new String(part(body, "status").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            withImage = part(body, "media[]").length() > 0;
        } else {
            text = query(body).get("status");
        }
        synchronized (posts) {
            posts.add(new Post(text, withImage));
        }
        String json = "{\"id\":" + next.getAndIncrement() + ",\"text\":\"" + (text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\""))
                + "\",\"created_at\":\"" + CREATED_AT + "\",\"user\":{\"id\":1,\"name\":\"player\",\"screen_name\":\"player\",\"created_at\":\"" + CREATED_AT + "\"}}";
        AdServiceStandIn.send(exchange, 200, "application/json", json);
    }

    /** The oauth_* parameters of the Authorization header. */
    private static Map<String, String> oauthParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            for (String item : header.substring(6).split(",")) {
                String[] pair = item.trim().split("=", 2);
                if (pair.length == 2) {
                    params.put(pair[0], URLDecoder.decode(pair[1].replace("\"", ""), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static Map<String, String> query(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String item : query.split("&")) {
                String[] pair = item.split("=", 2);
                params.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length == 2 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        }
        return params;
    }

    /** The content of a multipart part by its field name, "" if absent. */
    private static String part(String body, String name) {
        int at = body.indexOf("name=\"" + name + "\"");
        if (at < 0) {
            return "";
        }
        int start = body.indexOf("\r\n\r\n", at) + 4;
        int end = body.indexOf("\r\n--", start);
        return end < 0 ? body.substring(start) : body.substring(start, end);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}

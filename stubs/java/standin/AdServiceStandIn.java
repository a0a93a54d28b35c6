/*
 * Stand-in for the ad service of the ad library (com.ralnevan.android): an ad service is not
 * rebuilt, this is a small HTTP server on this machine. It answers the RPC methods the library
 * calls (app.fireInstall, app.fireCustomEvent, each event once per device) from what it was started
 * with and what it was sent, and serves the three ad pages, whose links are the page commands the
 * library handles.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdServiceStandIn {

    private final HttpServer server;
    /** app id to its tracking URL; "" for an app with no tracking */
    private final Map<String, String> apps = new ConcurrentHashMap<String, String>();
    private final Map<String, List<String>> customEvents = new ConcurrentHashMap<String, List<String>>();
    private volatile boolean down;

    public AdServiceStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rpc", this::rpc);
        server.createContext("/", this::page);
        server.start();
    }

    /** host:port, for the library's host config (spWebDomain, pfApiDomain) */
    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void addApp(String appId, String trackingUrl) {
        apps.put(appId, trackingUrl == null ? "" : trackingUrl);
    }

    public void removeApp(String appId) {
        apps.remove(appId);
    }

    /** While down, every request is dropped unanswered, as if nothing listened. */
    public void setDown(boolean down) {
        this.down = down;
    }

    public List<String> getCustomEvents(String duid) {
        List<String> events = customEvents.get(duid);
        return events == null ? new ArrayList<String>() : events;
    }

    public void stop() {
        server.stop(0);
    }

    private void rpc(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.close();
            return;
        }
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        String method = request.get("method").getAsString();
        JsonObject params = request.getAsJsonObject("params");
        JsonObject response = new JsonObject();
        response.add("id", request.get("id"));
        if ("app.fireInstall".equals(method)) {
            String trackingUrl = apps.get(string(params, "appId"));
            if (trackingUrl == null) {
                response.add("error", error(404, "unknown app id"));
            } else {
                JsonObject result = new JsonObject();
                result.addProperty("trackingUrl", trackingUrl);
                result.addProperty("isLaunchBrowser", params.has("isFirstLaunch")
                        && params.get("isFirstLaunch").getAsBoolean() && !trackingUrl.isEmpty());
                response.add("result", result);
            }
        } else if ("app.fireCustomEvent".equals(method)) {
            String eventId = string(params, "eventId");
            List<String> sent = customEvents.computeIfAbsent(string(params, "duid"), k -> new ArrayList<String>());
            if (eventId == null || eventId.isEmpty()) {
                response.add("error", error(400, "eventId is missing"));
            } else if (sent.contains(eventId)) {
                response.add("error", error(409, "event already sent"));
            } else {
                sent.add(eventId);
                response.add("result", new JsonObject());
            }
        } else {
            response.add("error", error(404, "unknown method " + method));
        }
        send(exchange, 200, "application/json", response.toString());
    }

    private void page(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String base = "http://" + getHost();
        String dashboard = URLEncoder.encode(base + "/dashboard", "UTF-8");
        String html;
        if (path.equals("/_xpromo_show_iconlist") || path.equals("/_xpromo_show_popup")
                || path.equals("/_xpromo_show_offerwall")) {
            html = "<html><body><p>Ad " + path.substring("/_xpromo_show_".length()) + " (" + query + ")</p>"
                    + "<a id=\"loaded\" href=\"ngcore:///promotion_did_finish_loading#should_open_dialog=1\">loaded</a> "
                    + "<a id=\"app\" href=\"ngcore:///dismiss_window#sdk_out=" + URLEncoder.encode(base + "/app", "UTF-8") + "\">app</a> "
                    + "<a id=\"dashboard\" href=\"ngcore:///open_dashboard#url=" + dashboard + "\">more</a> "
                    + "<a id=\"out\" href=\"ngcore:///out#url=" + URLEncoder.encode(base + "/app", "UTF-8") + "\">out</a> "
                    + "<a id=\"close\" href=\"ngcore:///dismiss_window\">close</a></body></html>";
        } else if (path.equals("/dashboard")) {
            html = "<html><body><p>Dashboard</p><a id=\"out\" href=\"ngcore:///out#url="
                    + URLEncoder.encode(base + "/app", "UTF-8") + "\">out</a></body></html>";
        } else {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        send(exchange, 200, "text/html; charset=utf-8", html);
    }

    private static String string(JsonObject params, String name) {
        return params.has(name) && !params.get(name).isJsonNull() ? params.get(name).getAsString() : null;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return error;
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

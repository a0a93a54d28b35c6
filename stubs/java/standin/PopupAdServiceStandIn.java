/*
 * Stand-in for the popup-ad service that jp.lorvavo.nagisa.ad (AdBase) asks for its posts: an ad
 * service is not rebuilt, this is a small HTTP server on this machine. It answers
 * ?json=get_category_posts&post_type=popup&slug=...&custom_fields=... with the posts of that slug
 * from a data file (stubs/popup-ads.json), keeping only the custom fields asked for. An unknown
 * slug gets no posts.
 */
package standin;

import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

public class PopupAdServiceStandIn {

    private final HttpServer server;
    private final JsonObject data;
    private volatile boolean down;

    public PopupAdServiceStandIn(File dataFile) throws IOException {
        try (Reader reader = new FileReader(dataFile)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::posts);
        server.start();
    }

    /** The URL AdBase's setting (system property nagisa.ad.url) points at. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** While down, every request gets a server error. */
    public void setDown(boolean down) {
        this.down = down;
    }

    public void stop() {
        server.stop(0);
    }

    private void posts(HttpExchange exchange) throws IOException {
        Uri uri = Uri.parse(exchange.getRequestURI().toString());
        if (down || !"get_category_posts".equals(uri.getQueryParameter("json"))
                || !"popup".equals(uri.getQueryParameter("post_type"))) {
            AdServiceStandIn.send(exchange, down ? 503 : 400, "application/json", "{\"status\":\"error\"}");
            return;
        }
        String fieldList = uri.getQueryParameter("custom_fields");
        List<String> fields = Arrays.asList(fieldList == null ? new String[0] : fieldList.split(","));
        JsonArray posts = new JsonArray();
        String slug = uri.getQueryParameter("slug");
        JsonArray stored = slug != null && data.has(slug) ? data.getAsJsonArray(slug) : new JsonArray();
        for (JsonElement element : stored) {
            JsonObject post = element.getAsJsonObject();
            JsonObject customFields = new JsonObject();
            for (String field : post.getAsJsonObject("custom_fields").keySet()) {
                if (fields.contains(field)) {
                    customFields.add(field, post.getAsJsonObject("custom_fields").get(field));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("id", post.get("id"));
            answer.add("custom_fields", customFields);
            posts.add(answer);
        }
        JsonObject root = new JsonObject();
        root.addProperty("status", "ok");
        root.addProperty("count", String.valueOf(posts.size()));
        root.add("posts", posts);
        AdServiceStandIn.send(exchange, 200, "application/json", root.toString());
    }
}

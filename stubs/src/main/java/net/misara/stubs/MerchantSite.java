/*
 * Stand-in for a merchant's own web site, which takes the payment notifications that the merchant
 * service posts to the notify_url a merchant gives with its invoices and orders (no setting: the
 * merchant names ${stubs.url}/merchant/notify/{shop} in its requests). Each notification (form or
 * JSON fields) is kept per shop and answered "success"; GET /merchant/notified?shop=... lists a
 * shop's notifications, newest last.
 */
package net.misara.stubs;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class MerchantSite {

    private static final String NOTIFY = "/merchant/notify/";

    private final Map<String, List<Map<String, String>>> notified = new ConcurrentHashMap<>();

    void mount(HttpServer server) {
        server.createContext(NOTIFY, this::notify);
        server.createContext("/merchant/notified", this::notified);
    }

    private void notify(HttpExchange exchange) throws IOException {
        String shop = exchange.getRequestURI().getPath().substring(NOTIFY.length());
        String body = StubServer.readBody(exchange);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> fields;
        if (type != null && type.startsWith("application/json")) {
            fields = StubServer.GSON.fromJson(body, new TypeToken<LinkedHashMap<String, String>>() { }.getType());
        } else {
            fields = StubServer.params(body);
        }
        notified.computeIfAbsent(shop, s -> new ArrayList<>()).add(fields);
        StubServer.send(exchange, 200, "text/plain", "success");
    }

    private void notified(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.query(exchange);
        List<Map<String, String>> list = notified.get(params.getOrDefault("shop", ""));
        StubServer.sendJson(exchange, list == null ? new ArrayList<Map<String, String>>() : list);
    }
}

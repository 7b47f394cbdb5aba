/*
 * Stand-in for the inner APNs relay (setting inner.apns) that forwards the service's pushes to
 * Apple devices. A push is {"deviceTokens", "alert" (text or {"loc-key", "loc-args"}), "badge",
 * "payload", "sound"}; each one with a device token is kept per token and answered
 * {"result":"sent"}; a push without a device token is refused with 400.
 * GET /apns/pushes?token= lists the pushes kept for a device token, oldest first.
 */
package net.misara.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class ApnsRelay {

    private final Map<String, List<JsonObject>> pushes = new ConcurrentHashMap<>();

    void mount(HttpServer server) {
        server.createContext("/apns/push", this::push);
        server.createContext("/apns/pushes", this::list);
    }

    private void push(HttpExchange exchange) throws IOException {
        String body = StubServer.readBody(exchange);
        JsonObject push = body.trim().isEmpty() ? null : StubServer.GSON.fromJson(body, JsonObject.class);
        if (push == null || !push.has("deviceTokens") || push.get("deviceTokens").isJsonNull()
                || push.get("deviceTokens").getAsString().trim().isEmpty()) {
            StubServer.send(exchange, 400, "application/json", "{\"result\":\"no device token\"}");
            return;
        }
        pushes.computeIfAbsent(push.get("deviceTokens").getAsString(), t -> new ArrayList<>()).add(push);
        StubServer.send(exchange, 200, "application/json", "{\"result\":\"sent\"}");
    }

    private void list(HttpExchange exchange) throws IOException {
        List<JsonObject> kept = pushes.get(String.valueOf(StubServer.query(exchange).get("token")));
        StubServer.sendJson(exchange, kept == null ? new ArrayList<JsonObject>() : kept);
    }
}

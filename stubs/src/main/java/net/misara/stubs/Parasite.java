/*
 * Stand-in for the Parasite internal portal (setting parasite.urls, with parasite.username and
 * parasite.password) that sends the stock e-mails of ticket and vape orders. POST /api/token-get/
 * {"username", "password"} logs in and answers {"token"}; GET /org/stock/email/{kind}/{orderId}
 * with "Authorization: Bearer <token>" sends the e-mail of that kind (shipping, fail) for the order,
 * which is kept; a call without a valid token gets 401.
 * GET /parasite/outbox?orderId= lists the kinds of e-mail sent for an order, oldest first.
 */
package net.misara.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class Parasite {

    private static final String EMAIL_PATH = "/parasite/org/stock/email/";

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, List<String>> outbox = new ConcurrentHashMap<>();

    void mount(HttpServer server) {
        server.createContext("/parasite/api/token-get/", this::tokenGet);
        server.createContext(EMAIL_PATH, this::email);
        server.createContext("/parasite/outbox", this::list);
    }

    private void tokenGet(HttpExchange exchange) throws IOException {
        JsonObject login = StubServer.GSON.fromJson(StubServer.readBody(exchange), JsonObject.class);
        if (login == null || StubServer.isBlank(text(login, "username")) || StubServer.isBlank(text(login, "password"))) {
            StubServer.send(exchange, 401, "application/json", "{\"detail\":\"username and password are required\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        StubServer.sendJson(exchange, reply);
    }

    private void email(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            StubServer.send(exchange, 401, "application/json", "{\"detail\":\"not logged in\"}");
            return;
        }
        String[] kindAndOrder = exchange.getRequestURI().getPath().substring(EMAIL_PATH.length()).split("/");
        if (kindAndOrder.length != 2) {
            StubServer.send(exchange, 404, "application/json", "{\"detail\":\"not found\"}");
            return;
        }
        outbox.computeIfAbsent(kindAndOrder[1], o -> new ArrayList<>()).add(kindAndOrder[0]);
        StubServer.send(exchange, 200, "application/json", "{\"status\":\"sent\"}");
    }

    private void list(HttpExchange exchange) throws IOException {
        List<String> sent = outbox.get(String.valueOf(StubServer.query(exchange).get("orderId")));
        StubServer.sendJson(exchange, sent == null ? new ArrayList<String>() : sent);
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }
}

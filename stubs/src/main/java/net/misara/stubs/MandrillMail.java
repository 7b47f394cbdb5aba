/*
 * Stand-in for the template e-mail API that the merchant service sends its account, payment and
 * ticket e-mails through (settings mandrill.api.url, mandrill.configure.apikey). It takes
 * /mandrill/messages/send-template.json, "sends" the template to each recipient by keeping the
 * message (template name and merge vars) in an outbox per address, and answers one result per
 * recipient. GET /mandrill/outbox?email=... lists an address's messages, newest last.
 */
package net.misara.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class MandrillMail {

    private final Map<String, List<JsonObject>> outbox = new ConcurrentHashMap<>();

    void mount(HttpServer server) {
        server.createContext("/mandrill/messages/send-template.json", this::sendTemplate);
        server.createContext("/mandrill/outbox", this::outbox);
    }

    private void sendTemplate(HttpExchange exchange) throws IOException {
        JsonObject in = new JsonParser().parse(StubServer.readBody(exchange)).getAsJsonObject();
        if (!in.has("key") || in.get("key").getAsString().isEmpty()) {
            StubServer.send(exchange, 500, "application/json", "{\"status\":\"error\",\"name\":\"Invalid_Key\"}");
            return;
        }
        JsonObject message = in.getAsJsonObject("message");
        List<Map<String, String>> results = new ArrayList<>();
        for (JsonElement to : message.getAsJsonArray("to")) {
            String email = to.getAsJsonObject().get("email").getAsString();
            JsonObject sent = new JsonObject();
            sent.add("template_name", in.get("template_name"));
            sent.add("merge_vars", message.has("global_merge_vars") ? message.get("global_merge_vars") : new JsonArray());
            outbox.computeIfAbsent(email, e -> new ArrayList<>()).add(sent);
            Map<String, String> result = new HashMap<>();
            result.put("email", email);
            result.put("status", "sent");
            result.put("_id", UUID.randomUUID().toString().replace("-", ""));
            results.add(result);
        }
        StubServer.sendJson(exchange, results);
    }

    private void outbox(HttpExchange exchange) throws IOException {
        List<JsonObject> messages = outbox.get(StubServer.query(exchange).getOrDefault("email", ""));
        StubServer.sendJson(exchange, messages == null ? new ArrayList<JsonObject>() : messages);
    }
}

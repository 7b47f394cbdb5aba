/*
 * Stand-in for the SMS provider that the merchant service sends verification codes through
 * (setting sms.url). It takes {"phone", "message"} on /sms/send and keeps every message in an
 * outbox per phone number, which GET /sms/messages?phone=... lists, newest last.
 */
package net.misara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class SmsGateway {

    static class Sms {
        String phone;
        String message;
    }

    private final Map<String, List<String>> outbox = new ConcurrentHashMap<>();

    void mount(HttpServer server) {
        server.createContext("/sms/send", this::send);
        server.createContext("/sms/messages", this::messages);
    }

    private void send(HttpExchange exchange) throws IOException {
        Sms sms = StubServer.GSON.fromJson(StubServer.readBody(exchange), Sms.class);
        if (sms == null || sms.phone == null || sms.phone.isEmpty() || sms.message == null) {
            StubServer.send(exchange, 400, "text/plain", "phone and message are required");
            return;
        }
        outbox.computeIfAbsent(sms.phone, p -> new ArrayList<>()).add(sms.message);
        StubServer.sendJson(exchange, "sent");
    }

    private void messages(HttpExchange exchange) throws IOException {
        List<String> messages = outbox.get(StubServer.query(exchange).getOrDefault("phone", ""));
        StubServer.sendJson(exchange, messages == null ? new ArrayList<String>() : messages);
    }
}

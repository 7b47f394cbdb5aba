/*
 * Stand-in for the CFG token / direct-debit server (setting cfg.token.url, path /cfg/dd) that
 * takes the service's direct-debit requests for BNZ bank accounts. Each request (gateway,
 * customerOrderId, payAmount, currency, bankAccountName, bankAccountNumber, callbackUrl, ...) is
 * kept and answered with the server's own order id and status PENDING, or FAIL when the request
 * cannot be debited (no order id, no account number, or an amount that is not positive). The
 * bank's result reaches the service later through the bank-file run, not from here.
 * GET /cfg/dd?customerOrderId= lists the requests kept for an order, oldest first.
 */
package net.misara.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

class CfgToken {

    private final AtomicInteger nextOrderId = new AtomicInteger(5000);
    private final List<JsonObject> requests = new CopyOnWriteArrayList<>();

    void mount(HttpServer server) {
        server.createContext("/cfg/dd", this::dd);
    }

    private void dd(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            String orderId = StubServer.query(exchange).get("customerOrderId");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject request : requests) {
                if (orderId != null && orderId.equals(text(request, "customerOrderId"))) {
                    found.add(request);
                }
            }
            StubServer.sendJson(exchange, found);
            return;
        }
        JsonObject request = StubServer.GSON.fromJson(StubServer.readBody(exchange), JsonObject.class);
        if (request == null) {
            StubServer.send(exchange, 400, "text/plain", "a JSON body is required");
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("customerOrderId", text(request, "customerOrderId"));
        reply.addProperty("gateway", text(request, "gateway"));
        reply.addProperty("currency", text(request, "currency"));
        String amount = text(request, "payAmount");
        reply.addProperty("payAmount", amount);
        boolean debitable = !StubServer.isBlank(text(request, "customerOrderId"))
                && !StubServer.isBlank(text(request, "bankAccountNumber"))
                && amount != null && new BigDecimal(amount).signum() > 0;
        if (debitable) {
            requests.add(request);
            reply.addProperty("systemOrderId", "CFGDD" + nextOrderId.incrementAndGet());
            reply.addProperty("payType", "DIRECT_DEBIT");
            reply.addProperty("status", "PENDING");
        } else {
            reply.addProperty("status", "FAIL");
        }
        StubServer.sendJson(exchange, reply);
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }
}

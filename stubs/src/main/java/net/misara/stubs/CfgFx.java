/*
 * Stand-in for the CFG FX remittance partner (China remittance): its rate API (setting
 * cfg.fx.rate.url, path /api/rate), its order API (remittance.cfg.order.url) and its KYC API
 * (remittance.cfg.kyc.url). It keeps the current NZD/CNY rate, every remittance order and the KYC
 * of each user. An order is paid out when POST /cfg/order/settle {"orderId", "status"} is called
 * (as the partner's desk would do); the result is then posted to the order's callbackUrl
 * (remittance.callback.url). GET /cfg/order?orderId= and GET /cfg/kyc/{userId} show what is kept.
 */
package net.misara.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class CfgFx {

    static class Beneficiary {
        String holderName;
        String cardNo;
        String bankName;
        String bankNo;
    }

    static class Order {
        String orderId;
        String rate;
        String buyCurrency;
        String buyAmount;
        String sellCurrency;
        String sellAmount;
        Beneficiary beneficiary;
        JsonObject kyc;
        String callbackUrl;
        Integer cfgOrderId;
        String status;
    }

    /** Price of one NZD in CNY: the partner buys NZD at buyPrice and sells CNY at sellPrice. */
    private final String buyPrice = "4.6500";
    /**
     * The rate is fixed: rate() answers 4.6500 and 4.5000 on every call, and no endpoint here
     * changes it.
     */
    private final String sellPrice = "4.5000";

    private final AtomicInteger nextOrderId = new AtomicInteger(1000);
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> kycs = new ConcurrentHashMap<>();

    void mount(HttpServer server) {
        server.createContext("/cfg/api/rate", this::rate);
        server.createContext("/cfg/order/settle", this::settle);
        server.createContext("/cfg/order", this::order);
        server.createContext("/cfg/kyc/", this::kyc);
    }

    private void rate(HttpExchange exchange) throws IOException {
        String key = StubServer.query(exchange).get("key");
        // Only an empty or missing key is refused; the key's value is never compared with any
        // configured key.
        if (key == null || key.isEmpty()) {
            StubServer.send(exchange, 401, "text/plain", "key is required");
            return;
        }
        Map<String, String> rate = new LinkedHashMap<>();
        rate.put("buyPrice", buyPrice);
        rate.put("sellPrice", sellPrice);
        rate.put("buyCurrency", "NZD");
        rate.put("sellCurrency", "CNY");
        StubServer.sendJson(exchange, rate);
    }

    private void order(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            Order order = orders.get(String.valueOf(StubServer.query(exchange).get("orderId")));
            if (order == null) {
                StubServer.send(exchange, 404, "text/plain", "no such order");
            } else {
                StubServer.sendJson(exchange, order);
            }
            return;
        }
        Order order = StubServer.GSON.fromJson(StubServer.readBody(exchange), Order.class);
        String problem = check(order);
        Map<String, Object> reply = new LinkedHashMap<>();
        if (problem == null && orders.containsKey(order.orderId)) {
            problem = "order " + order.orderId + " exists already";
        }
        if (problem != null) {
            reply.put("status", "Failed");
            reply.put("message", problem);
        } else {
            order.cfgOrderId = nextOrderId.incrementAndGet();
            order.status = "Pending";
            orders.put(order.orderId, order);
            reply.put("status", "Success");
            reply.put("notes", "CNY " + order.sellAmount + " to " + order.beneficiary.holderName);
            reply.put("message", "order accepted");
            reply.put("cfgOrderId", order.cfgOrderId);
        }
        StubServer.sendJson(exchange, reply);
    }

    private static String check(Order order) {
        if (order == null || StubServer.isBlank(order.orderId) || StubServer.isBlank(order.callbackUrl)) {
            return "orderId and callbackUrl are required";
        }
        if (order.kyc == null || !order.kyc.has("userId")) {
            return "kyc is required";
        }
        if (order.beneficiary == null || StubServer.isBlank(order.beneficiary.cardNo) || StubServer.isBlank(order.beneficiary.holderName)) {
            return "beneficiary card number and holder name are required";
        }
        try {
            // The amounts are checked only for being positive numbers; sellAmount is never
            // compared with buyAmount times rate.
            if (new BigDecimal(order.buyAmount).signum() <= 0 || new BigDecimal(order.sellAmount).signum() <= 0
                    || new BigDecimal(order.rate).signum() <= 0) {
                return "amounts and rate must be positive";
            }
        } catch (RuntimeException e) {
            return "amounts and rate must be numbers";
        }
        return null;
    }

    private void settle(HttpExchange exchange) throws IOException {
        JsonObject body = StubServer.GSON.fromJson(StubServer.readBody(exchange), JsonObject.class);
        Order order = body == null || !body.has("orderId") ? null : orders.get(body.get("orderId").getAsString());
        if (order == null) {
            StubServer.send(exchange, 404, "text/plain", "no such order");
            return;
        }
        // Any status string is taken as given, with "Success" when absent; the callback is posted
        // once, and its HTTP status is handed back to the caller without a retry.
        order.status = body.has("status") ? body.get("status").getAsString() : "Success";
        JsonObject notify = new JsonObject();
        notify.addProperty("orderId", order.orderId);
        notify.addProperty("status", order.status);
        int status = StubServer.post(order.callbackUrl, StubServer.JSON, notify.toString());
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("callbackStatus", status);
        StubServer.sendJson(exchange, reply);
    }

    private void kyc(HttpExchange exchange) throws IOException {
        String userId = exchange.getRequestURI().getPath().substring("/cfg/kyc/".length());
        if ("GET".equals(exchange.getRequestMethod())) {
            JsonObject kyc = kycs.get(userId);
            if (kyc == null) {
                StubServer.send(exchange, 404, "text/plain", "no such user");
            } else {
                StubServer.sendJson(exchange, kyc);
            }
            return;
        }
        JsonObject kyc = StubServer.GSON.fromJson(StubServer.readBody(exchange), JsonObject.class);
        Map<String, String> reply = new LinkedHashMap<>();
        if (kyc == null || !kyc.has("userId") || !userId.equals(kyc.get("userId").getAsString())) {
            reply.put("status", "fail");
            reply.put("message", "the KYC is not of user " + userId);
        } else {
            kycs.put(userId, kyc);
            reply.put("status", "success");
        }
        StubServer.sendJson(exchange, reply);
    }

}

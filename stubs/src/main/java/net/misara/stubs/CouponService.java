/*
 * Stand-in for the app's coupon service, which the cashier screen asks for the coupons a payer
 * may use at a wallet (setting app.coupons.url.new; app.coupons.url points at the same prefix).
 * It keeps the coupons offered per wallet: POST /coupons/wallet/{walletId} with a coupon as JSON
 * offers it (an id is given when it has none), and GET /coupons/wallet/{walletId}, called for a
 * user (headers X-USER-ID and Authorization), answers {"code":0,"list":[...]} with that wallet's
 * coupons that are still valid (validTo, "yyyy-MM-dd HH:mm:ss" UTC, not past) and not sold out
 * (numberLeft absent or above 0).
 */
package net.misara.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.misara.common.domain.ResCode;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

class CouponService {

    private static final String PREFIX = "/coupons/wallet/";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Map<String, List<JsonObject>> couponsByWallet = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(900000);

    void mount(HttpServer server) {
        server.createContext(PREFIX, this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String walletId = exchange.getRequestURI().getPath().substring(PREFIX.length());
        if (walletId.isEmpty() || walletId.contains("/")) {
            StubServer.send(exchange, 404, "text/plain", "no such wallet path");
            return;
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonElement body;
            try {
                body = new JsonParser().parse(StubServer.readBody(exchange));
            } catch (RuntimeException e) {
                body = null;
            }
            if (body == null || !body.isJsonObject()) {
                StubServer.send(exchange, 400, "text/plain", "a coupon object is required");
                return;
            }
            JsonObject coupon = body.getAsJsonObject();
            if (!coupon.has("id")) {
                coupon.addProperty("id", ids.incrementAndGet());
            }
            couponsByWallet.computeIfAbsent(walletId, w -> new CopyOnWriteArrayList<>()).add(coupon);
            StubServer.sendJson(exchange, coupon);
            return;
        }
        String user = exchange.getRequestHeaders().getFirst("X-USER-ID");
        if (user == null || user.isEmpty() || exchange.getRequestHeaders().getFirst("Authorization") == null) {
            StubServer.send(exchange, 401, StubServer.JSON, "{\"code\":401,\"message\":\"login required\"}");
            return;
        }
        String now = LocalDateTime.now(ZoneOffset.UTC).format(TIME);
        List<JsonObject> usable = new ArrayList<>();
        for (JsonObject coupon : couponsByWallet.getOrDefault(walletId, new ArrayList<>())) {
            boolean expired = coupon.has("validTo") && !coupon.get("validTo").isJsonNull()
                    && coupon.get("validTo").getAsString().compareTo(now) < 0;
            boolean soldOut = coupon.has("numberLeft") && !coupon.get("numberLeft").isJsonNull()
                    && coupon.get("numberLeft").getAsInt() <= 0;
            if (!expired && !soldOut) {
                usable.add(coupon);
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", ResCode.SUCCESS.getCode());
        reply.put("list", usable);
        StubServer.sendJson(exchange, reply);
    }
}

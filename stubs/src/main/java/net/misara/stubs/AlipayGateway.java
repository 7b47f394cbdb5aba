/*
 * Stand-in for the Alipay gateway (gateway.do) of the merchant accounts that the service keeps in
 * s_paycompany_info (their gatewayurl attribute) and for its order query API (setting
 * alipay.intlm.url). Every call is MD5-signed with the merchant account's key. The cashier
 * (service create_forex_trade, where the payer's browser is sent) takes the payment at once and
 * keeps the trade; single_trade_query answers from the trades it keeps, signed the same way.
 */
package net.misara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class AlipayGateway {

    /** The MD5 keys of the merchant accounts (partner ids) of the local seed rows. */
    private static final Map<String, String> KEYS = new HashMap<>();

    static {
        KEYS.put("2088000002", "a1a8046989bd2bf1");
        KEYS.put("2088000003", "1c2228afaf42c4ac");
        KEYS.put("2088000004", "2e21032169fe5f0a");
        KEYS.put("2088000005", "fc2e57157dd5fac6");
    }

    /** Trades by partner + out_trade_no. */
    private final Map<String, Map<String, String>> trades = new ConcurrentHashMap<>();

    private final AtomicLong tradeNo = new AtomicLong(2024000000000000L);

    void mount(HttpServer server) {
        server.createContext("/alipay/gateway", this::gateway);
    }

    private void gateway(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String key = KEYS.get(params.get("partner"));
        if (key == null || !sign(params, key).equals(params.get("sign"))) {
            reply(exchange, error(key == null ? "ILLEGAL_PARTNER" : "ILLEGAL_SIGN"));
            return;
        }
        String service = String.valueOf(params.get("service"));
        if (service.equals("create_forex_trade")) {
            Map<String, String> trade = new LinkedHashMap<>();
            trade.put("out_trade_no", params.get("out_trade_no"));
            trade.put("trade_no", String.valueOf(tradeNo.incrementAndGet()));
            trade.put("trade_status", "TRADE_FINISHED");
            trade.put("currency", params.get("currency"));
            trade.put("total_fee", params.get("total_fee"));
            trades.put(params.get("partner") + "/" + params.get("out_trade_no"), trade);
            StubServer.send(exchange, 200, "text/html; charset=utf-8", "<html><body>paid " + trade.get("trade_no") + "</body></html>");
        } else if (service.equals("single_trade_query")) {
            Map<String, String> trade = trades.get(params.get("partner") + "/" + params.get("out_trade_no"));
            if (trade == null) {
                reply(exchange, error("TRADE_NOT_EXIST"));
                return;
            }
            StringBuilder xml = new StringBuilder("<alipay><is_success>T</is_success><response><trade>");
            trade.forEach((k, v) -> xml.append('<').append(k).append('>').append(v).append("</").append(k).append('>'));
            reply(exchange, xml.append("</trade></response><sign>").append(sign(trade, key))
                    .append("</sign><sign_type>MD5</sign_type></alipay>").toString());
        } else {
            reply(exchange, error("ILLEGAL_SERVICE"));
        }
    }

    private static String error(String code) {
        return "<alipay><is_success>F</is_success><error>" + code + "</error></alipay>";
    }

    private static void reply(HttpExchange exchange, String xml) throws IOException {
        StubServer.send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml);
    }

    /** MD5 hex of the non-empty parameters but sign and sign_type, sorted, as k=v joined by '&', followed by the key. */
    static String sign(Map<String, String> params, String key) {
        StringBuilder text = new StringBuilder();
        new TreeMap<>(params).forEach((k, v) -> {
            if (!k.equals("sign") && !k.equals("sign_type") && v != null && !v.isEmpty()) {
                text.append(text.length() > 0 ? "&" : "").append(k).append('=').append(v);
            }
        });
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((text + key).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The query string and form body parameters of a request. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String text : new String[]{exchange.getRequestURI().getRawQuery(), StubServer.readBody(exchange)}) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return params;
    }

    private static String decode(String text) throws UnsupportedEncodingException {
        return URLDecoder.decode(text, "UTF-8");
    }
}

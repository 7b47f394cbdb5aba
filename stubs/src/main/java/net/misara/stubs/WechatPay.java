/*
 * Stand-in for the WeChat Pay merchant API that the merchant service places orders with: the
 * WeChat rows of s_paycompany_info point their gatewayurl at /wechat/pay/unifiedorder, and the
 * setting wechat.order.query.url points at /wechat/pay/orderquery. Both take an XML request
 * signed with the merchant's API key (MD5 of the sorted non-empty fields, then "&key=" and the
 * key, upper case) and answer in XML signed the same way. It knows the seeded merchants (mch_id,
 * the appid bound to it and the API key, the private_key of each row), keeps the orders it
 * creates, and answers NATIVE orders with a code_url and JSAPI/APP orders with a prepay_id.
 *
 * GET /wechat/pay/app?code_url=... (a NATIVE order's code_url, as the payer scans it) or
 * ?prepay_id=... (a JSAPI or APP order, as the payer's app opens it) stands for the payer's WeChat
 * app: it shows the order with links to pay or cancel at /wechat/pay/confirm?token=...&result=pay|cancel.
 * On pay the order is SUCCESS and the signed result notice, the XML that the service reads as
 * WechatResponsePayData, goes to the order's notify_url; its CNY amount (cash_fee) and rate_value
 * (the rate times 10^8) come from the WeChat rate that the service keeps in d_fx_rate (fx_rate_name
 * fee_type + "CNY", source_type WECHAT, the sub_type of the merchant's s_paycompany_info row), kept
 * on the order when it is placed; an order in a currency without such a rate is refused. An order
 * in CNY (fee_type CNY or none) is paid at 1.
 */
package net.misara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.misara.common.domain.PaymentType;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class WechatPay {

    /** mch_id -> {appid bound to the merchant, API key}, as seeded in s_paycompany_info. */
    static final Map<String, String[]> MERCHANTS = new HashMap<>();

    static {
        MERCHANTS.put("LOCAL0006", new String[]{"wx-local-06", "b7a1ef609f99310875a7ea7fbe5fff64"});
        MERCHANTS.put("LOCAL0007", new String[]{"wx-local-07", "6184e72fe7637725497b24ee8ff016ad"});
        MERCHANTS.put("LOCAL0008", new String[]{"wx-local-08", "2d956fb50f1af447a68785032cad7d18"});
        MERCHANTS.put("LOCAL0009", new String[]{"wx-local-09", "cfe174fd6424e5672451453c3988e63e"});
    }

    static class Order {
        Map<String, String> request;
        String prepayId;
        String codeUrl;
        String tradeState = "NOTPAY";
        /** The rate of fee_type to CNY, and what the payment gives: cash_fee in fen, the payment's id and time. */
        BigDecimal rate;
        String cashFee;
        String transactionId;
        String timeEnd;
    }

    /** A payer's look at an order in the app, which the payer's choice finishes. */
    static class Scan extends StubServer.CheckoutOrder {
        Order order;
    }

    /** Orders by mch_id + "/" + out_trade_no. */
    private final Map<String, Order> orders = new ConcurrentHashMap<>();

    /** The app's pages shown, by the token of their links. */
    private final Map<String, Scan> scans = new ConcurrentHashMap<>();

    private final AtomicLong transactions = new AtomicLong(System.currentTimeMillis() % 100000000L);

    void mount(HttpServer server) {
        server.createContext("/wechat/pay/unifiedorder", this::unifiedOrder);
        server.createContext("/wechat/pay/orderquery", this::orderQuery);
        server.createContext("/wechat/pay/app", this::appPage);
        server.createContext("/wechat/pay/confirm", this::confirm);
    }

    private void unifiedOrder(HttpExchange exchange) throws IOException {
        Map<String, String> request = parseXml(StubServer.readBody(exchange));
        String key = checkMerchant(exchange, request);
        if (key == null) {
            return;
        }
        Map<String, String> answer = new LinkedHashMap<>();
        String error = orderError(request);
        String id = request.get("mch_id") + "/" + request.get("out_trade_no");
        Order order = orders.get(id);
        if (error != null) {
            fail(answer, "PARAM_ERROR", error);
        } else if (order == null) {
            order = place(id, request, answer);
        } else if (!order.request.get("total_fee").equals(request.get("total_fee"))
                || !order.request.get("trade_type").equals(request.get("trade_type"))) {
            fail(answer, "INVALID_REQUEST", "out_trade_no is already used with other parameters");
        } else if (!"NOTPAY".equals(order.tradeState)) {
            fail(answer, "ORDERPAID", "the order is " + order.tradeState);
        }
        if (answer.isEmpty()) {
            answer.put("result_code", "SUCCESS");
            answer.put("trade_type", request.get("trade_type"));
            answer.put("prepay_id", order.prepayId);
            putIfPresent(answer, "code_url", order.codeUrl);
        }
        reply(exchange, request, answer, key);
    }

    /** The new order of the request, kept under id; null, with the FAIL in answer, where its currency has no rate to CNY. */
    private Order place(String id, Map<String, String> request, Map<String, String> answer) {
        Order order = new Order();
        order.request = request;
        try {
            order.rate = rate(request);
        } catch (SQLException e) {
            fail(answer, "SYSTEMERROR", "rates unavailable: " + e.getMessage());
            return null;
        }
        if (order.rate == null) {
            fail(answer, "PARAM_ERROR", "fee_type " + request.get("fee_type") + " has no rate to CNY");
            return null;
        }
        order.prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
        if ("NATIVE".equals(request.get("trade_type"))) {
            order.codeUrl = "weixin://wxpay/bizpayurl?pr=" + order.prepayId.substring(2, 12);
        }
        orders.put(id, order);
        return order;
    }

    private void orderQuery(HttpExchange exchange) throws IOException {
        Map<String, String> request = parseXml(StubServer.readBody(exchange));
        String key = checkMerchant(exchange, request);
        if (key == null) {
            return;
        }
        Map<String, String> answer = new LinkedHashMap<>();
        Order order = orders.get(request.get("mch_id") + "/" + request.get("out_trade_no"));
        if (order == null) {
            fail(answer, "ORDERNOTEXIST", "the order does not exist");
        } else {
            answer.put("result_code", "SUCCESS");
            answer.put("trade_state", order.tradeState);
            answer.put("out_trade_no", order.request.get("out_trade_no"));
            answer.put("total_fee", order.request.get("total_fee"));
            answer.put("fee_type", order.request.get("fee_type"));
            answer.put("trade_type", order.request.get("trade_type"));
            putIfPresent(answer, "attach", order.request.get("attach"));
            if ("SUCCESS".equals(order.tradeState)) {
                payment(answer, order);
            }
        }
        reply(exchange, request, answer, key);
    }

    /** The rate of the order's fee_type to CNY for its merchant: 1 for CNY, else from d_fx_rate; null where there is none. */
    private static BigDecimal rate(Map<String, String> request) throws SQLException {
        String feeType = StubServer.isEmpty(request.get("fee_type")) ? "CNY" : request.get("fee_type");
        return "CNY".equals(feeType) ? BigDecimal.ONE : StubServer.cnyRate(PaymentType.WECHAT,
                "json_value(p.attribute, '$.mch_id') = ?", request.get("mch_id"), feeType);
    }

    /** What a paid order's answers and notice tell of the payment. */
    private static void payment(Map<String, String> fields, Order order) {
        fields.put("bank_type", "CFT");
        fields.put("fee_type", StubServer.isEmpty(order.request.get("fee_type")) ? "CNY" : order.request.get("fee_type"));
        fields.put("cash_fee", order.cashFee);
        fields.put("cash_fee_type", "CNY");
        fields.put("rate_value", order.rate.movePointRight(8).setScale(0, RoundingMode.HALF_UP).toPlainString());
        fields.put("transaction_id", order.transactionId);
        fields.put("time_end", order.timeEnd);
    }

    /** What the payer's WeChat app shows for a code_url scanned or a prepay_id opened: the order, to pay or cancel. */
    private void appPage(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        Order order = null;
        for (Order placed : orders.values()) {
            if (placed.prepayId.equals(query.get("prepay_id")) || (placed.codeUrl != null && placed.codeUrl.equals(query.get("code_url")))) {
                order = placed;
            }
        }
        if (order == null) {
            StubServer.send(exchange, 404, "text/plain; charset=utf-8", "no such order");
            return;
        }
        Scan scan = new Scan();
        scan.order = order;
        Map<String, String> request = order.request;
        StubServer.sendCheckoutPage(exchange, scans, scan, "WeChat Pay", "Order " + request.get("out_trade_no") + " of merchant "
                + request.get("mch_id") + " (" + request.get("body") + "): " + request.get("total_fee") + " fen "
                + (StubServer.isEmpty(request.get("fee_type")) ? "CNY" : request.get("fee_type")) + ", " + order.tradeState,
                "/wechat/pay/confirm");
    }

    /**
     * The payer's choice in the app: pay marks the order SUCCESS and posts the signed result notice
     * to its notify_url (the status of the post in the header X-Notification-Status); cancel leaves
     * it to be paid later.
     */
    private void confirm(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        Scan scan = StubServer.finishCheckout(exchange, scans, query.get("token"));
        if (scan == null) {
            return;
        }
        if (!"pay".equals(query.get("result"))) {
            StubServer.send(exchange, 200, "text/html; charset=utf-8", "<html><body>cancelled</body></html>");
            return;
        }
        Order order = scan.order;
        Map<String, String> request = order.request;
        synchronized (order) {
            if (!"NOTPAY".equals(order.tradeState)) {
                StubServer.send(exchange, 409, "text/plain; charset=utf-8", "the order is " + order.tradeState);
                return;
            }
            order.cashFee = new BigDecimal(request.get("total_fee")).multiply(order.rate).setScale(0, RoundingMode.DOWN).toPlainString();
            order.transactionId = "42" + transactions.incrementAndGet();
            order.timeEnd = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            order.tradeState = "SUCCESS";
        }
        Map<String, String> notice = new LinkedHashMap<>();
        notice.put("return_code", "SUCCESS");
        notice.put("result_code", "SUCCESS");
        putMerchant(notice, request);
        putIfPresent(notice, "openid", request.get("openid"));
        putIfPresent(notice, "sub_openid", request.get("sub_openid"));
        notice.put("is_subscribe", "N");
        notice.put("trade_type", request.get("trade_type"));
        notice.put("out_trade_no", request.get("out_trade_no"));
        notice.put("total_fee", request.get("total_fee"));
        putIfPresent(notice, "attach", request.get("attach"));
        payment(notice, order);
        notice.put("sign", sign(notice, MERCHANTS.get(request.get("mch_id"))[1]));
        int notified = StubServer.post(request.get("notify_url"), "text/xml; charset=utf-8", toXml(notice));
        exchange.getResponseHeaders().set("X-Notification-Status", String.valueOf(notified));
        StubServer.send(exchange, 200, "text/html; charset=utf-8", "<html><body>paid " + order.transactionId + "</body></html>");
    }

    /** The merchant's key, or null after answering FAIL for an unknown merchant, appid or sign. */
    private String checkMerchant(HttpExchange exchange, Map<String, String> request) throws IOException {
        String[] merchant = MERCHANTS.get(request.get("mch_id"));
        String message = null;
        if (merchant == null) {
            message = "mch_id is invalid";
        } else if (!merchant[0].equals(request.get("appid"))) {
            message = "appid and mch_id do not match";
        } else if (!sign(request, merchant[1]).equals(request.get("sign"))) {
            message = "sign error";
        }
        if (message == null) {
            return merchant[1];
        }
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("return_code", "FAIL");
        answer.put("return_msg", message);
        StubServer.send(exchange, 200, "application/xml; charset=utf-8", toXml(answer));
        return null;
    }

    /** Why the unified order cannot be placed, or null. */
    private static String orderError(Map<String, String> request) {
        for (String name : new String[]{"nonce_str", "body", "out_trade_no", "total_fee", "spbill_create_ip",
                "notify_url", "trade_type"}) {
            if (StubServer.isEmpty(request.get(name))) {
                return name + " is required";
            }
        }
        if (!request.get("total_fee").matches("[1-9][0-9]*")) {
            return "total_fee must be a positive whole number of cents";
        }
        String tradeType = request.get("trade_type");
        if ("JSAPI".equals(tradeType)) {
            if (StubServer.isEmpty(request.get("openid")) && StubServer.isEmpty(request.get("sub_openid"))) {
                return "openid is required for JSAPI";
            }
        } else if (!"NATIVE".equals(tradeType) && !"APP".equals(tradeType)) {
            return "trade_type is invalid";
        }
        return null;
    }

    private static void fail(Map<String, String> answer, String code, String description) {
        answer.put("result_code", "FAIL");
        answer.put("err_code", code);
        answer.put("err_code_des", description);
    }

    private static void reply(HttpExchange exchange, Map<String, String> request, Map<String, String> answer,
                              String key) throws IOException {
        Map<String, String> signed = new LinkedHashMap<>();
        signed.put("return_code", "SUCCESS");
        signed.put("return_msg", "OK");
        putMerchant(signed, request);
        signed.putAll(answer);
        signed.put("sign", sign(signed, key));
        StubServer.send(exchange, 200, "application/xml; charset=utf-8", toXml(signed));
    }

    /** The merchant fields of the request that the gateway's signed messages carry, and a fresh nonce_str. */
    private static void putMerchant(Map<String, String> map, Map<String, String> request) {
        map.put("appid", request.get("appid"));
        map.put("mch_id", request.get("mch_id"));
        putIfPresent(map, "sub_appid", request.get("sub_appid"));
        putIfPresent(map, "sub_mch_id", request.get("sub_mch_id"));
        map.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
    }

    private static void putIfPresent(Map<String, String> map, String name, String value) {
        if (!StubServer.isEmpty(value)) {
            map.put(name, value);
        }
    }

    /** Upper-case MD5 of the non-empty fields but sign, sorted, joined with "&", then "&key=" key. */
    static String sign(Map<String, String> fields, String key) {
        String content = StubServer.signContent(fields, "sign");
        return StubServer.md5((content.isEmpty() ? "" : content + "&") + "key=" + key).toUpperCase();
    }

    /** The text of each child element of the root, CDATA included; an unreadable body gives {}. */
    static Map<String, String> parseXml(String xml) {
        Map<String, String> fields = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                    .getDocumentElement();
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    fields.put(node.getNodeName(), node.getTextContent());
                }
            }
        } catch (Exception e) {
            fields.clear();
        }
        return fields;
    }

    static String toXml(Map<String, String> fields) {
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            xml.append('<').append(field.getKey()).append("><![CDATA[").append(field.getValue())
                    .append("]]></").append(field.getKey()).append('>');
        }
        return xml.append("</xml>").toString();
    }
}

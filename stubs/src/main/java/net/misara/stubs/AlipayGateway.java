/*
 * Stand-in for the Alipay cross-border gateway that the merchant service calls with signed
 * parameters: the Alipay rows of s_paycompany_info point their gatewayurl at /alipay/gateway, and
 * so do the settings alipay.intlm.url and alipay.order.query.url. A request is signed with the
 * partner's MD5 key (the seeded rows' account_password): the lower-case MD5 of the sorted
 * non-empty parameters but sign and sign_type, joined with "&", with the key appended. It signs
 * its XML answers and its notices with the same key.
 *
 * It keeps the trades of its cashier (service create_forex_trade, and create_forex_trade_wap of a
 * mobile browser, where the payer's browser is sent: the payer pays at once) and the QR trades it
 * pre-creates (service alipay.acquire.precreate). A trade's total_fee is in its currency: a trade
 * priced in CNY (the cashier's rmb_fee, or a pre-create's total_fee in trans_currency CNY) is
 * converted at the Alipay rate that the service keeps in d_fx_rate (fx_rate_name currency + "CNY",
 * source_type ALIPAY, the sub_type of the partner's s_paycompany_info row), 2 places half up; a
 * currency without such a rate is refused. A QR code's content is this stand-in's
 * /alipay/qr/{out_trade_no} page, which stands for the payer's Alipay app: it shows the trade with
 * links to pay or cancel at /alipay/confirm?token=...&result=pay|cancel. A paid trade (the
 * cashier's at once, a QR trade on pay) is TRADE_FINISHED, and the signed trade_status_sync notice
 * (notify_id, notify_type, notify_time, out_trade_no, currency, total_fee, trade_status, trade_no)
 * goes to the request's notify_url. The order queries (single_trade_query,
 * alipay.acquire.overseas.query) answer from the trades kept.
 */
package net.misara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.misara.common.domain.PaymentType;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class AlipayGateway {

    /** partner (account_no) -> MD5 key (account_password), as seeded in s_paycompany_info. */
    static final Map<String, String> PARTNERS = new HashMap<>();

    static {
        PARTNERS.put("2088000002", "a1a8046989bd2bf1");
        PARTNERS.put("2088000003", "1c2228afaf42c4ac");
        PARTNERS.put("2088000004", "2e21032169fe5f0a");
        PARTNERS.put("2088000005", "fc2e57157dd5fac6");
    }

    static final String WAIT_BUYER_PAY = "WAIT_BUYER_PAY";
    static final String TRADE_FINISHED = "TRADE_FINISHED";

    static class Order {
        String partner;
        String outTradeNo;
        String tradeNo;
        /** The amount in currency. */
        String totalFee;
        String currency;
        /** The currency and the amount that the trade is priced in: currency and total_fee, or CNY. */
        String transCurrency;
        String price;
        String subject;
        String notifyUrl;
        String status = WAIT_BUYER_PAY;
    }

    /** A payer's look at a QR trade in the app, which the payer's choice finishes. */
    static class Scan extends StubServer.CheckoutOrder {
        Order trade;
    }

    /** A request's trade that cannot be taken, with Alipay's error code. */
    private static class Refused extends Exception {
        final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final AtomicLong tradeNumbers = new AtomicLong(System.currentTimeMillis() % 100000000L);

    /** Orders by out_trade_no. */
    private final Map<String, Order> orders = new ConcurrentHashMap<>();

    /** The QR pages shown, by the token of their links. */
    private final Map<String, Scan> scans = new ConcurrentHashMap<>();

    void mount(HttpServer server) {
        server.createContext("/alipay/gateway", this::gateway);
        server.createContext("/alipay/qr/", this::qrPage);
        server.createContext("/alipay/confirm", this::confirm);
    }

    private void gateway(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.requestParams(exchange);
        String key = PARTNERS.get(params.get("partner"));
        if (key == null) {
            sendError(exchange, "ILLEGAL_PARTNER");
            return;
        }
        if (!sign(params, key).equals(params.get("sign"))) {
            sendError(exchange, "ILLEGAL_SIGN");
            return;
        }
        String service = String.valueOf(params.get("service"));
        Map<String, String> answer = new LinkedHashMap<>();
        String tag;
        switch (service) {
            case "alipay.acquire.precreate":
                tag = "alipay";
                precreate(exchange, params, answer);
                break;
            case "create_forex_trade":
            case "create_forex_trade_wap":
                cashier(exchange, params, key);
                return;
            case "single_trade_query":
                tag = "trade";
                Order order = orders.get(String.valueOf(params.get("out_trade_no")));
                if (order == null || !order.partner.equals(params.get("partner"))) {
                    sendError(exchange, "TRADE_NOT_EXIST");
                    return;
                }
                answer.put("out_trade_no", order.outTradeNo);
                answer.put("trade_no", order.tradeNo);
                answer.put("trade_status", order.status);
                answer.put("currency", order.currency);
                answer.put("total_fee", order.totalFee);
                answer.put("subject", order.subject);
                break;
            case "alipay.acquire.overseas.query":
                tag = "alipay";
                Order overseas = orders.get(String.valueOf(params.get("partner_trans_id")));
                if (overseas == null || !overseas.partner.equals(params.get("partner"))) {
                    answer.put("result_code", "FAIL");
                    answer.put("detail_error_code", "TRADE_NOT_EXIST");
                    answer.put("detail_error_des", "no order " + params.get("partner_trans_id"));
                } else {
                    answer.put("result_code", "SUCCESS");
                    answer.put("partner_trans_id", overseas.outTradeNo);
                    answer.put("alipay_trans_id", overseas.tradeNo);
                    answer.put("alipay_trans_status", overseas.status);
                    answer.put("trans_amount", overseas.totalFee);
                    answer.put("currency", overseas.currency);
                }
                break;
            default:
                sendError(exchange, "ILLEGAL_SERVICE");
                return;
        }
        StringBuilder xml = new StringBuilder("<alipay><is_success>T</is_success><response><").append(tag).append('>');
        for (Map.Entry<String, String> field : answer.entrySet()) {
            xml.append('<').append(field.getKey()).append('>').append(escape(field.getValue()))
                    .append("</").append(field.getKey()).append('>');
        }
        xml.append("</").append(tag).append("></response><sign>").append(sign(answer, key))
                .append("</sign><sign_type>MD5</sign_type></alipay>");
        sendXml(exchange, xml.toString());
    }

    /** The cashier, where the payer pays the trade at once; its notice goes to the notify_url. */
    private void cashier(HttpExchange exchange, Map<String, String> params, String key) throws IOException {
        Order paid = new Order();
        paid.partner = params.get("partner");
        paid.outTradeNo = params.get("out_trade_no");
        paid.currency = params.get("currency");
        paid.subject = params.get("subject");
        paid.notifyUrl = params.get("notify_url");
        boolean inCny = StubServer.isEmpty(params.get("total_fee"));
        try {
            if (StubServer.isEmpty(paid.outTradeNo) || StubServer.isEmpty(paid.currency)) {
                throw new Refused("ILLEGAL_ARGUMENT", "out_trade_no and currency are required");
            }
            price(paid, inCny ? "CNY" : paid.currency, inCny ? params.get("rmb_fee") : params.get("total_fee"));
        } catch (Refused e) {
            sendError(exchange, e.code);
            return;
        }
        paid.tradeNo = "2088" + tradeNumbers.incrementAndGet();
        paid.status = TRADE_FINISHED;
        orders.put(paid.outTradeNo, paid);
        int notified = notify(paid, key);
        exchange.getResponseHeaders().set("X-Notification-Status", String.valueOf(notified));
        StubServer.send(exchange, 200, "text/html; charset=utf-8", "<html><body>paid " + paid.tradeNo + "</body></html>");
    }

    /**
     * Sets the trade's price (transCurrency, price) and its total_fee in the trade's currency: the
     * price itself, or a CNY price divided by the partner's Alipay rate, 2 places half up.
     */
    private static void price(Order order, String transCurrency, String price) throws Refused {
        if (!isAmount(price)) {
            throw new Refused("ILLEGAL_ARGUMENT", "the price (total_fee or rmb_fee) must be a positive amount");
        }
        order.transCurrency = transCurrency;
        order.price = price;
        if (transCurrency.equals(order.currency)) {
            order.totalFee = price;
            return;
        }
        if (!"CNY".equals(transCurrency)) {
            throw new Refused("ILLEGAL_ARGUMENT", "a trade is priced in its currency or in CNY");
        }
        BigDecimal rate;
        try {
            rate = StubServer.cnyRate(PaymentType.ALIPAY, "p.account_no = ?", order.partner, order.currency);
        } catch (SQLException e) {
            throw new Refused("SYSTEM_ERROR", "rates unavailable: " + e.getMessage());
        }
        if (rate == null || rate.signum() <= 0) {
            throw new Refused("ILLEGAL_CURRENCY", "no rate of " + order.currency + " to CNY");
        }
        order.totalFee = new BigDecimal(price).divide(rate, 2, RoundingMode.HALF_UP).toPlainString();
    }

    private void precreate(HttpExchange exchange, Map<String, String> params, Map<String, String> answer) {
        String outTradeNo = params.get("out_trade_no");
        String transCurrency = StubServer.isEmpty(params.get("trans_currency")) ? params.get("currency") : params.get("trans_currency");
        Order order = orders.get(String.valueOf(outTradeNo));
        try {
            if (StubServer.isEmpty(outTradeNo) || StubServer.isEmpty(params.get("subject")) || StubServer.isEmpty(params.get("currency"))) {
                throw new Refused("INVALID_PARAMETER", "out_trade_no, subject and currency are required");
            }
            if (order == null) {
                order = new Order();
                order.partner = params.get("partner");
                order.outTradeNo = outTradeNo;
                order.currency = params.get("currency");
                order.subject = params.get("subject");
                order.notifyUrl = params.get("notify_url");
                price(order, transCurrency, params.get("total_fee"));
                order.tradeNo = "2088" + tradeNumbers.incrementAndGet();
                orders.put(outTradeNo, order);
            } else if (!order.partner.equals(params.get("partner")) || !order.transCurrency.equals(transCurrency)
                    || !isAmount(params.get("total_fee")) || new BigDecimal(order.price).compareTo(new BigDecimal(params.get("total_fee"))) != 0) {
                throw new Refused("INVALID_PARAMETER", "out_trade_no is already used with other parameters");
            } else if (!WAIT_BUYER_PAY.equals(order.status)) {
                throw new Refused("INVALID_PARAMETER", "the order is " + order.status);
            }
        } catch (Refused e) {
            answer.put("result_code", "FAIL");
            answer.put("detail_error_code", e.code);
            answer.put("detail_error_des", e.getMessage());
            return;
        }
        String qr = StubServer.baseUrl(exchange) + "/alipay/qr/" + order.outTradeNo;
        answer.put("result_code", "SUCCESS");
        answer.put("out_trade_no", order.outTradeNo);
        answer.put("voucher_type", "qrcode");
        answer.put("qr_code", qr);
        answer.put("pic_url", qr);
        answer.put("small_pic_url", qr);
        answer.put("big_pic_url", qr);
    }

    /**
     * Posts the asynchronous notice of the trade's status to its notify_url, signed with the
     * partner's key; the HTTP status of the post, 0 where there is no notify_url.
     */
    private static int notify(Order order, String key) throws IOException {
        if (StubServer.isEmpty(order.notifyUrl)) {
            return 0;
        }
        Map<String, String> notice = new LinkedHashMap<>();
        notice.put("notify_id", "nid" + order.tradeNo);
        notice.put("notify_type", "trade_status_sync");
        notice.put("notify_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        notice.put("out_trade_no", order.outTradeNo);
        notice.put("currency", order.currency);
        notice.put("total_fee", order.totalFee);
        notice.put("trade_status", order.status);
        notice.put("trade_no", order.tradeNo);
        notice.put("sign_type", "MD5");
        notice.put("sign", sign(notice, key));
        return StubServer.post(order.notifyUrl, "application/x-www-form-urlencoded", StubServer.encode(notice));
    }

    /** What a payer's Alipay app shows on scanning a QR code: the trade, to pay or cancel. */
    private void qrPage(HttpExchange exchange) throws IOException {
        String outTradeNo = exchange.getRequestURI().getPath().substring("/alipay/qr/".length());
        Order order = orders.get(outTradeNo);
        if (order == null) {
            StubServer.send(exchange, 404, "text/plain; charset=utf-8", "no such order");
            return;
        }
        Scan scan = new Scan();
        scan.trade = order;
        StubServer.sendCheckoutPage(exchange, scans, scan, "Alipay", "Trade " + order.outTradeNo + " (" + order.subject + "): "
                + order.price + " " + order.transCurrency + ", total_fee " + order.totalFee + " " + order.currency + ", "
                + order.status, "/alipay/confirm");
    }

    /**
     * The payer's choice in the app: pay marks the trade TRADE_FINISHED and posts its notice (the
     * status of the post in the header X-Notification-Status); cancel leaves it to be paid later.
     */
    private void confirm(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        Scan scan = StubServer.finishCheckout(exchange, scans, query.get("token"));
        if (scan == null) {
            return;
        }
        Order order = scan.trade;
        if (!"pay".equals(query.get("result"))) {
            StubServer.send(exchange, 200, "text/html; charset=utf-8", "<html><body>cancelled</body></html>");
            return;
        }
        synchronized (order) {
            if (!WAIT_BUYER_PAY.equals(order.status)) {
                StubServer.send(exchange, 409, "text/plain; charset=utf-8", "the trade is " + order.status);
                return;
            }
            order.status = TRADE_FINISHED;
        }
        int notified = notify(order, PARTNERS.get(order.partner));
        exchange.getResponseHeaders().set("X-Notification-Status", String.valueOf(notified));
        StubServer.send(exchange, 200, "text/html; charset=utf-8", "<html><body>paid " + order.tradeNo + "</body></html>");
    }

    /** Lower-case MD5 of the non-empty parameters but sign and sign_type, sorted, joined with "&", then the key. */
    static String sign(Map<String, String> params, String key) {
        return StubServer.md5(StubServer.signContent(params, "sign", "sign_type") + key);
    }

    private static boolean isAmount(String value) {
        try {
            return value != null && new BigDecimal(value).signum() > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void sendError(HttpExchange exchange, String error) throws IOException {
        sendXml(exchange, "<alipay><is_success>F</is_success><error>" + error + "</error></alipay>");
    }

    private static void sendXml(HttpExchange exchange, String xml) throws IOException {
        StubServer.send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml);
    }
}

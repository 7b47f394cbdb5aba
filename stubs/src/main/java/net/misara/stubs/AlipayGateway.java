/*
 * Stand-in for the Alipay cross-border gateway that the merchant service calls with signed
 * parameters: the Alipay rows of s_paycompany_info point their gatewayurl at /alipay/gateway, and
 * so do the settings alipay.intlm.url and alipay.order.query.url. A request is signed with the
 * partner's MD5 key (the seeded rows' account_password): the lower-case MD5 of the sorted
 * non-empty parameters but sign and sign_type, joined with "&", with the key appended. It keeps
 * the QR orders it pre-creates (service alipay.acquire.precreate) and the trades of its cashier
 * (service create_forex_trade, where the payer's browser is sent: the payer pays at once, and for a
 * trade priced in total_fee the signed trade_status_sync notice goes to the request's notify_url),
 * answers the order queries (single_trade_query, alipay.acquire.overseas.query) from them, and
 * signs its XML answers with the same key. A QR code's content is this stand-in's
 * /alipay/qr/{out_trade_no} page.
 */
package net.misara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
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

    static class Order {
        String partner;
        String outTradeNo;
        String tradeNo;
        String totalFee;
        String currency;
        String transCurrency;
        String subject;
        String status = "WAIT_BUYER_PAY";
    }

    private final AtomicLong tradeNumbers = new AtomicLong(System.currentTimeMillis() % 100000000L);

    /** Orders by out_trade_no. */
    private final Map<String, Order> orders = new ConcurrentHashMap<>();

    void mount(HttpServer server) {
        server.createContext("/alipay/gateway", this::gateway);
        server.createContext("/alipay/qr/", this::qrPage);
    }

    private void gateway(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.requestParams(exchange);
        String key = PARTNERS.get(params.get("partner"));
        if (key == null) {
            sendXml(exchange, "<alipay><is_success>F</is_success><error>ILLEGAL_PARTNER</error></alipay>");
            return;
        }
        if (!sign(params, key).equals(params.get("sign"))) {
            sendXml(exchange, "<alipay><is_success>F</is_success><error>ILLEGAL_SIGN</error></alipay>");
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
                Order paid = new Order();
                paid.partner = params.get("partner");
                paid.outTradeNo = params.get("out_trade_no");
                paid.tradeNo = "2088" + tradeNumbers.incrementAndGet();
                paid.totalFee = params.get("total_fee");
                paid.currency = params.get("currency");
                paid.transCurrency = paid.currency;
                paid.subject = params.get("subject");
                paid.status = "TRADE_FINISHED";
                orders.put(paid.outTradeNo, paid);
                notify(params.get("notify_url"), paid, key);
                StubServer.send(exchange, 200, "text/html; charset=utf-8", "<html><body>paid " + paid.tradeNo + "</body></html>");
                return;
            case "single_trade_query":
                tag = "trade";
                Order order = orders.get(String.valueOf(params.get("out_trade_no")));
                if (order == null || !order.partner.equals(params.get("partner"))) {
                    sendXml(exchange, "<alipay><is_success>F</is_success><error>TRADE_NOT_EXIST</error></alipay>");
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
                    answer.put("currency", overseas.transCurrency);
                }
                break;
            default:
                sendXml(exchange, "<alipay><is_success>F</is_success><error>ILLEGAL_SERVICE</error></alipay>");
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

    private void precreate(HttpExchange exchange, Map<String, String> params, Map<String, String> answer) {
        String outTradeNo = params.get("out_trade_no");
        String error = null;
        if (StubServer.isEmpty(outTradeNo) || StubServer.isEmpty(params.get("subject")) || StubServer.isEmpty(params.get("currency"))) {
            error = "out_trade_no, subject and currency are required";
        } else if (!isAmount(params.get("total_fee"))) {
            error = "total_fee must be a positive amount";
        }
        Order order = error == null ? orders.get(outTradeNo) : null;
        if (error == null && order == null) {
            order = new Order();
            order.partner = params.get("partner");
            order.outTradeNo = outTradeNo;
            order.tradeNo = "2088" + tradeNumbers.incrementAndGet();
            order.totalFee = params.get("total_fee");
            order.currency = params.get("currency");
            order.transCurrency = StubServer.isEmpty(params.get("trans_currency")) ? order.currency : params.get("trans_currency");
            order.subject = params.get("subject");
            orders.put(outTradeNo, order);
        } else if (error == null && (!order.partner.equals(params.get("partner"))
                || new BigDecimal(order.totalFee).compareTo(new BigDecimal(params.get("total_fee"))) != 0)) {
            error = "out_trade_no is already used with other parameters";
        } else if (error == null && !"WAIT_BUYER_PAY".equals(order.status)) {
            error = "the order is " + order.status;
        }
        if (error != null) {
            answer.put("result_code", "FAIL");
            answer.put("detail_error_code", "INVALID_PARAMETER");
            answer.put("detail_error_des", error);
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
     * The asynchronous notice of the trade's status to the notify_url of the request, signed with
     * the partner's key; for a trade priced in the foreign currency (total_fee), whose amount it carries.
     */
    private static void notify(String notifyUrl, Order order, String key) throws IOException {
        if (StubServer.isEmpty(notifyUrl) || StubServer.isEmpty(order.totalFee)) {
            return;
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
        StubServer.post(notifyUrl, "application/x-www-form-urlencoded", StubServer.encode(notice));
    }

    /** What a payer's Alipay app shows on scanning a QR code: the order to pay. */
    private void qrPage(HttpExchange exchange) throws IOException {
        String outTradeNo = exchange.getRequestURI().getPath().substring("/alipay/qr/".length());
        Order order = orders.get(outTradeNo);
        if (order == null) {
            StubServer.send(exchange, 404, "text/plain; charset=utf-8", "no such order");
            return;
        }
        Map<String, String> shown = new LinkedHashMap<>();
        shown.put("out_trade_no", order.outTradeNo);
        shown.put("subject", order.subject);
        shown.put("total_fee", order.totalFee);
        shown.put("currency", order.transCurrency);
        shown.put("trade_status", order.status);
        StubServer.sendJson(exchange, shown);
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

    private static void sendXml(HttpExchange exchange, String xml) throws IOException {
        StubServer.send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml);
    }
}

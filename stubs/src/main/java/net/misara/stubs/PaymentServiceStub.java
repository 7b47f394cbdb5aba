/*
 * Stand-in for the internal payment service that the merchant service hands barcode payments,
 * refunds and cancellations to (setting payment.url, which points at ${stubs.url}/payment-service).
 * Like that service it works on the merchant service's database (StubServer.database(), from the
 * same spring.datasource settings), where the merchant service reads the orders back.
 * It takes the customer's payment code at /payment/barcode/process and charges it at the gateway
 * the code belongs to (WeChat Pay codes: 18 digits starting 10-15; Alipay codes: 16-24 digits
 * starting 25-30; a code can be used once), into a wallet of the user's organisation; a payment
 * taken is recorded as a successful BarcodePay order in d_transaction_order. At /payment/refund it
 * refunds a successful order of d_transaction_order, of a type and payment method that the
 * merchant service offers refunds for, in part or in full: never more than its left amount, only
 * for a user of the order's organisation, and once per merchant reference. The refund is recorded
 * as a Refunds order (nonce: the refunded order's id; amount negative), the refunded order's left
 * amount is lowered and its refund flag set (partial or full). At /payment/cancel/{orderId} it marks
 * an unfinished order canceled (a canceled order cannot be refunded); a completed or failed payment
 * cannot be cancelled. Answers carry the merchant service's result codes and messages (ResCode).
 */
package net.misara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.misara.common.domain.RefundTagEnum;
import net.misara.common.domain.ResCode;
import net.misara.common.util.TransactionUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class PaymentServiceStub {

    static final String PREFIX = "/payment-service/payment";

    /** The refund reference of the merchant API holds the reference and the merchant reference. */
    static final String REF_HEADER = "BloodyMysteriousHeader";
    static final String REF_DIVIDER = "BloodyMysteriousDividingLine";
    static final String REF_FOOTER = "BloodyMysteriousFooter";

    static class BarcodeRequest {
        String userId;
        String walletId;
        String amount;
        String payCode;
        String reference;
    }

    static class RefundRequest {
        String orderId;
        BigDecimal refundAmount;
        String reference;
        String userId;
    }

    /** A refund order as it is recorded: nonce is the refunded order's id, the amount is negative. */
    static class Refund {
        String orderId;
        String nonce;
        String type = "Refunds";
        String paymentMethod;
        String currency;
        BigDecimal amount;
        int organisationId;
        String userId;
        String accountCode;
        String customerOrderId;
        String merchantReference;
        String status = "success";
        String createDate;
        String modifyDate;
    }

    private final Set<String> usedPayCodes = ConcurrentHashMap.newKeySet();
    private final AtomicInteger sequence = new AtomicInteger();

    void mount(HttpServer server) {
        server.createContext(PREFIX + "/barcode/process", this::barcode);
        server.createContext(PREFIX + "/refund", this::refund);
        server.createContext(PREFIX + "/cancel/", this::cancel);
    }

    private synchronized void barcode(HttpExchange exchange) throws IOException {
        BarcodeRequest request = StubServer.GSON.fromJson(StubServer.readBody(exchange), BarcodeRequest.class);
        BigDecimal amount = request == null ? null : decimal(request.amount);
        if (amount == null || amount.signum() <= 0 || StubServer.isBlank(request.userId) || StubServer.isBlank(request.walletId)
                || StubServer.isBlank(request.payCode)) {
            StubServer.sendJson(exchange, answer(ResCode.FAIL_CHECK_DATA));
            return;
        }
        String orderId = newOrderId();
        String error = null;
        try (Connection db = StubServer.database()) {
            ResultSet found = StubServer.prepare(db, "select w.organisation_id, c.currency from d_wallet w"
                    + " join d_users u on u.organisation_id = w.organisation_id left join s_currency c on c.id = w.currency"
                    + " where w.code = ? and u.code = ?", request.walletId, request.userId).executeQuery();
            if (!found.next()) {
                StubServer.sendJson(exchange, answer(ResCode.WALLET_NOT_EXIST));
                return;
            }
            String paymentMethod = gatewayOf(request.payCode);
            if (paymentMethod == null) {
                error = "the payment code belongs to no gateway";
            } else if (!usedPayCodes.add(request.payCode)) {
                error = "the payment code has been used";
            } else {
                String now = now();
                StubServer.prepare(db, "insert into d_transaction_order (order_id, type,"
                        + " payment_method, amount, pay_amount, left_amount, currency, account_id, organisation_id, user_id,"
                        + " customer_order_id, status, create_date, modify_date)"
                        + " values (?, 'BarcodePay', ?, ?, ?, ?, ?, ?, ?, ?, ?, 'success', ?, ?)", orderId, paymentMethod,
                        amount, amount, amount, found.getString("currency"), request.walletId, found.getInt("organisation_id"),
                        request.userId, request.reference, now, now).executeUpdate();
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }

        Map<String, Object> gatewayResult = new LinkedHashMap<>();
        gatewayResult.put("status", error == null ? "SUCCESS" : "FAIL");
        gatewayResult.put("errorDesc", error);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("orderId", orderId);
        result.put("gatewayResult", gatewayResult);
        Map<String, Object> body = answer(ResCode.SUCCESS);
        body.put("barcodePayResult", result);
        StubServer.sendJson(exchange, body);
    }

    private synchronized void refund(HttpExchange exchange) throws IOException {
        RefundRequest request = StubServer.GSON.fromJson(StubServer.readBody(exchange), RefundRequest.class);
        if (request == null || StubServer.isBlank(request.orderId) || StubServer.isBlank(request.userId) || request.refundAmount == null
                || request.refundAmount.signum() <= 0) {
            StubServer.sendJson(exchange, answer(ResCode.REFUND_PARAMETER_ERROR));
            return;
        }
        try (Connection db = StubServer.database()) {
            db.setAutoCommit(false);
            Map<String, Object> body = refund(db, request);
            db.commit();
            StubServer.sendJson(exchange, body);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    private Map<String, Object> refund(Connection db, RefundRequest request) throws SQLException {
        ResultSet order = StubServer.prepare(db, "select o.type, o.payment_method, o.status, o.left_amount, o.currency,"
                + " o.account_id, o.organisation_id, (select u.organisation_id from d_users u where u.code = ?) as user_organisation_id"
                + " from d_transaction_order o where o.order_id = ? for update", request.userId, request.orderId).executeQuery();
        if (!order.next()) {
            return answer(ResCode.REFUND_ORIGINAL_ORDER_NOT_EXIST);
        }
        String type = order.getString("type");
        String method = order.getString("payment_method");
        if (!"success".equals(order.getString("status")) || type == null || !TransactionUtils.couldTypeBeRefunded(type)
                || method == null || !TransactionUtils.couldPaymentMethodBeRefunded(method)) {
            return answer(ResCode.REFUND_ORIGINAL_ORDER_CAN_NOT_BE_REFUNDED);
        }
        if (order.getObject("user_organisation_id") == null
                || order.getInt("user_organisation_id") != order.getInt("organisation_id")) {
            return answer(ResCode.REFUND_NO_PERMISSION);
        }
        String[] references = references(request.reference);
        if (!references[1].isEmpty()) {
            ResultSet count = StubServer.prepare(db, "select count(*) from d_transaction_order where nonce = ?"
                    + " and merchant_reference = ? and type = 'Refunds' and status = 'success'", request.orderId, references[1])
                    .executeQuery();
            if (count.next() && count.getInt(1) > 0) {
                return answer(ResCode.REFUND_ALREADY_SUCCESS);
            }
        }
        BigDecimal left = order.getBigDecimal("left_amount");
        if (left == null || request.refundAmount.compareTo(left) > 0) {
            return answer(ResCode.REFUND_LEFT_AMOUNT_EXCEEDING);
        }

        Refund refund = new Refund();
        refund.orderId = newOrderId();
        refund.nonce = request.orderId;
        refund.paymentMethod = method;
        refund.currency = order.getString("currency");
        refund.amount = request.refundAmount.negate();
        refund.organisationId = order.getInt("organisation_id");
        refund.userId = request.userId;
        refund.accountCode = order.getString("account_id");
        refund.createDate = refund.modifyDate = now();
        refund.customerOrderId = references[0];
        refund.merchantReference = references[1].isEmpty() ? null : references[1];
        StubServer.prepare(db, "insert into d_transaction_order (order_id, nonce, type, payment_method,"
                + " amount, currency, account_id, organisation_id, user_id, customer_order_id, merchant_reference, status,"
                + " create_date, modify_date) values (?, ?, 'Refunds', ?, ?, ?, ?, ?, ?, ?, ?, 'success', ?, ?)", refund.orderId,
                refund.nonce, refund.paymentMethod, refund.amount, refund.currency, refund.accountCode, refund.organisationId,
                refund.userId, refund.customerOrderId, refund.merchantReference, refund.createDate, refund.modifyDate)
                .executeUpdate();

        // left_amountCNY is lowered in proportion, before left_amount changes
        RefundTagEnum flag = left.compareTo(request.refundAmount) == 0 ? RefundTagEnum.FULL : RefundTagEnum.PARTIAL;
        StubServer.prepare(db, "update d_transaction_order set"
                + " left_amountCNY = left_amountCNY * (left_amount - ?) / left_amount, left_amount = left_amount - ?,"
                + " refund_flag = ? where order_id = ?", request.refundAmount, request.refundAmount, flag.getId(), request.orderId)
                .executeUpdate();

        Map<String, Object> body = answer(ResCode.SUCCESS);
        body.put("refundOrder", refund);
        return body;
    }

    private synchronized void cancel(HttpExchange exchange) throws IOException {
        StubServer.readBody(exchange);
        String orderId = exchange.getRequestURI().getPath().substring((PREFIX + "/cancel/").length());
        if (StubServer.isBlank(orderId)) {
            StubServer.sendJson(exchange, answer(ResCode.FAIL_CHECK_DATA));
            return;
        }
        try (Connection db = StubServer.database()) {
            ResultSet order = StubServer.prepare(db, "select status from d_transaction_order where order_id = ?", orderId)
                    .executeQuery();
            if (!order.next()) {
                StubServer.sendJson(exchange, answer(ResCode.ORDER_NOT_EXIST));
                return;
            }
            if ("success".equals(order.getString("status"))) {
                StubServer.sendJson(exchange, answer(ResCode.TRANSACTION_COMPLETED_BEFORE_CANCEL));
                return;
            }
            if ("fail".equals(order.getString("status"))) {
                StubServer.sendJson(exchange, answer(ResCode.TRANSACTION_FAILED_BEFORE_CANCEL));
                return;
            }
            StubServer.prepare(db, "update d_transaction_order set status = 'canceled', modify_date = ? where order_id = ?",
                    now(), orderId).executeUpdate();
        } catch (SQLException e) {
            throw new IOException(e);
        }
        StubServer.sendJson(exchange, answer(ResCode.SUCCESS));
    }

    /** The reference and the merchant reference ("" where there is none) that a refund carries. */
    static String[] references(String reference) {
        String text = reference == null ? "" : reference;
        if (text.startsWith(REF_HEADER) && text.endsWith(REF_FOOTER) && text.contains(REF_DIVIDER)) {
            String inner = text.substring(REF_HEADER.length(), text.length() - REF_FOOTER.length());
            int divider = inner.indexOf(REF_DIVIDER);
            return new String[] {inner.substring(0, divider), inner.substring(divider + REF_DIVIDER.length())};
        }
        return new String[] {text, ""};
    }

    /** WeChat Pay codes are 18 digits from 10 to 15; Alipay codes 16 to 24 digits from 25 to 30. */
    static String gatewayOf(String payCode) {
        if (!payCode.matches("\\d{16,24}")) {
            return null;
        }
        int head = Integer.parseInt(payCode.substring(0, 2));
        if (payCode.length() == 18 && head >= 10 && head <= 15) {
            return "wechat";
        }
        if (payCode.length() >= 16 && payCode.length() <= 24 && head >= 25 && head <= 30) {
            return "alipay";
        }
        return null;
    }

    private String newOrderId() {
        return "P" + System.currentTimeMillis() + String.format("%03d", sequence.incrementAndGet() % 1000);
    }

    /** The merchant service's answer of the result code: its number and its message. */
    private static Map<String, Object> answer(ResCode code) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code.getCode());
        body.put("message", code.getFlag());
        return body;
    }

    private static BigDecimal decimal(String text) {
        try {
            return text == null ? null : new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}

/*
 * Stand-in for the internal payment service that the merchant service hands barcode payments,
 * refunds and cancellations to (setting payment.url, which points at ${stubs.url}/payment-service).
 * It takes the customer's payment code at /payment/barcode/process and charges it at the gateway
 * the code belongs to (WeChat Pay codes: 18 digits starting 10-15; Alipay codes: 16-24 digits
 * starting 25-30; a code can be used once). It keeps every payment it took and refunds them in
 * part or in full at /payment/refund: never more than is left of the payment, only for the user
 * who took it, and once per merchant reference. At /payment/cancel/{orderId} it closes an order it
 * took no payment for (a closed order cannot be refunded); a completed or failed payment cannot be
 * cancelled. Answers carry the merchant service's result codes.
 */
package net.misara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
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

    /** Result codes of the merchant service (ResCode). */
    static final int SUCCESS = 0;
    static final int FAIL_CHECK_DATA = 3;
    static final int REFUND_PARAMETER_ERROR = 550;
    static final int REFUND_ORIGINAL_ORDER_NOT_EXIST = 551;
    static final int REFUND_NO_PERMISSION = 560;
    static final int REFUND_ORIGINAL_ORDER_CAN_NOT_BE_REFUNDED = 561;
    static final int REFUND_ALREADY_SUCCESS = 562;
    static final int REFUND_LEFT_AMOUNT_EXCEEDING = 563;
    static final int TRANSACTION_COMPLETED_BEFORE_CANCEL = 900;
    static final int TRANSACTION_FAILED_BEFORE_CANCEL = 901;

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

    /** A payment taken from a payment code. */
    static class Payment {
        String orderId;
        String paymentMethod;
        BigDecimal leftAmount;
        String userId;
        String walletId;
        String status;
    }

    /** A refund order: nonce is the refunded payment's order id. */
    static class Refund {
        String orderId;
        String nonce;
        String type = "Refunds";
        String paymentMethod;
        BigDecimal amount;
        String userId;
        String accountCode;
        String customerOrderId;
        String merchantReference;
        String status = "success";
        String createDate;
        String modifyDate;
    }

    private final Map<String, Payment> payments = new ConcurrentHashMap<>();
    private final Map<String, Refund> refunds = new ConcurrentHashMap<>();
    private final Set<String> usedPayCodes = ConcurrentHashMap.newKeySet();
    private final Set<String> closedOrders = ConcurrentHashMap.newKeySet();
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
            StubServer.sendJson(exchange, answer(FAIL_CHECK_DATA, "data error"));
            return;
        }
        Payment payment = new Payment();
        payment.orderId = newOrderId();
        payment.leftAmount = amount;
        payment.userId = request.userId;
        payment.walletId = request.walletId;
        payment.paymentMethod = gatewayOf(request.payCode);
        String error = null;
        if (payment.paymentMethod == null) {
            error = "the payment code belongs to no gateway";
        } else if (!usedPayCodes.add(request.payCode)) {
            error = "the payment code has been used";
        }
        payment.status = error == null ? "success" : "fail";
        payments.put(payment.orderId, payment);

        Map<String, Object> gatewayResult = new LinkedHashMap<>();
        gatewayResult.put("status", error == null ? "SUCCESS" : "FAIL");
        gatewayResult.put("errorDesc", error);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("orderId", payment.orderId);
        result.put("gatewayResult", gatewayResult);
        Map<String, Object> body = answer(SUCCESS, "SUCCESS");
        body.put("barcodePayResult", result);
        StubServer.sendJson(exchange, body);
    }

    private synchronized void refund(HttpExchange exchange) throws IOException {
        RefundRequest request = StubServer.GSON.fromJson(StubServer.readBody(exchange), RefundRequest.class);
        if (request == null || StubServer.isBlank(request.orderId) || StubServer.isBlank(request.userId) || request.refundAmount == null
                || request.refundAmount.signum() <= 0) {
            StubServer.sendJson(exchange, answer(REFUND_PARAMETER_ERROR, "parameters wrong"));
            return;
        }
        Payment payment = payments.get(request.orderId);
        if (payment == null && closedOrders.contains(request.orderId)) {
            StubServer.sendJson(exchange, answer(REFUND_ORIGINAL_ORDER_CAN_NOT_BE_REFUNDED, "This order doesn't support refund"));
            return;
        }
        if (payment == null) {
            StubServer.sendJson(exchange, answer(REFUND_ORIGINAL_ORDER_NOT_EXIST, "refund related order is not exist"));
            return;
        }
        if (!"success".equals(payment.status)) {
            StubServer.sendJson(exchange, answer(REFUND_ORIGINAL_ORDER_CAN_NOT_BE_REFUNDED, "This order doesn't support refund"));
            return;
        }
        if (!payment.userId.equals(request.userId)) {
            StubServer.sendJson(exchange, answer(REFUND_NO_PERMISSION, "no refund permission"));
            return;
        }
        String[] references = references(request.reference);
        for (Refund done : refunds.values()) {
            if (done.nonce.equals(payment.orderId) && !references[1].isEmpty()
                    && references[1].equals(done.merchantReference)) {
                StubServer.sendJson(exchange, answer(REFUND_ALREADY_SUCCESS, "This refund request has been done"));
                return;
            }
        }
        if (request.refundAmount.compareTo(payment.leftAmount) > 0) {
            StubServer.sendJson(exchange, answer(REFUND_LEFT_AMOUNT_EXCEEDING,
                    "insufficient refundable amount, please contact customer service"));
            return;
        }
        payment.leftAmount = payment.leftAmount.subtract(request.refundAmount);
        Refund refund = new Refund();
        refund.orderId = newOrderId();
        refund.nonce = payment.orderId;
        refund.paymentMethod = payment.paymentMethod;
        refund.amount = request.refundAmount;
        refund.userId = request.userId;
        refund.accountCode = payment.walletId;
        refund.createDate = refund.modifyDate = now();
        refund.customerOrderId = references[0];
        refund.merchantReference = references[1].isEmpty() ? null : references[1];
        refunds.put(refund.orderId, refund);

        Map<String, Object> body = answer(SUCCESS, "SUCCESS");
        body.put("refundOrder", refund);
        StubServer.sendJson(exchange, body);
    }

    private synchronized void cancel(HttpExchange exchange) throws IOException {
        StubServer.readBody(exchange);
        String orderId = exchange.getRequestURI().getPath().substring((PREFIX + "/cancel/").length());
        if (StubServer.isBlank(orderId)) {
            StubServer.sendJson(exchange, answer(FAIL_CHECK_DATA, "data error"));
            return;
        }
        Payment payment = payments.get(orderId);
        if (payment != null && "success".equals(payment.status)) {
            StubServer.sendJson(exchange, answer(TRANSACTION_COMPLETED_BEFORE_CANCEL,
                    "transaction has been completed before cancellation"));
            return;
        }
        if (payment != null && "fail".equals(payment.status)) {
            StubServer.sendJson(exchange, answer(TRANSACTION_FAILED_BEFORE_CANCEL,
                    "transaction has been failed before cancellation"));
            return;
        }
        closedOrders.add(orderId);
        StubServer.sendJson(exchange, answer(SUCCESS, "SUCCESS"));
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
            return "Wechat";
        }
        if (payCode.length() >= 16 && payCode.length() <= 24 && head >= 25 && head <= 30) {
            return "Alipay";
        }
        return null;
    }

    private String newOrderId() {
        return "P" + System.currentTimeMillis() + String.format("%03d", sequence.incrementAndGet() % 1000);
    }

    private static Map<String, Object> answer(int code, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", message);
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

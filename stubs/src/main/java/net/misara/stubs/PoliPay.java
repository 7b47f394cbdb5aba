/*
 * Stand-in for the POLi payments API that the merchant service starts bank payments with: the
 * setting poli.merchant.url points at /poli/initiate (InitiateTransaction, a JSON POST) and
 * poli.merchant.query at /poli/transaction?token= (GetTransaction). Both take HTTP Basic auth of
 * the merchant code and authentication code (settings poli.merchant.code and poli.merchant.auth,
 * "local:local" here). It keeps the transactions it initiates under a token and sends the payer
 * to its own /poli/pay?token= page, the NavigateURL.
 */
package net.misara.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class PoliPay {

    /** Basic auth of the merchant, as in the settings poli.merchant.code and poli.merchant.auth. */
    static final String MERCHANT_AUTH = "Basic " + Base64.getEncoder()
            .encodeToString("local:local".getBytes(StandardCharsets.UTF_8));

    static class Transaction {
        String token;
        String transactionRefNo;
        String currencyCode;
        String paymentAmount;
        String merchantReference;
        String merchantData;
        String establishedDateTime;
        String statusCode = "Initiated";
        String successUrl;
        String failureUrl;
        String cancellationUrl;
        String notificationUrl;
    }

    private final AtomicLong refNumbers = new AtomicLong(System.currentTimeMillis() % 1000000000L);

    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();

    void mount(HttpServer server) {
        server.createContext("/poli/initiate", this::initiate);
        server.createContext("/poli/transaction", this::transaction);
        server.createContext("/poli/pay", this::payPage);
    }

    private void initiate(HttpExchange exchange) throws IOException {
        if (!MERCHANT_AUTH.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            StubServer.send(exchange, 401, "application/json; charset=utf-8", "{\"Message\":\"Authorization has been denied for this request.\"}");
            return;
        }
        JsonObject request;
        try {
            request = StubServer.GSON.fromJson(StubServer.readBody(exchange), JsonObject.class);
        } catch (RuntimeException e) {
            request = null;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        String error = request == null ? "the request is not JSON" : initiateError(request);
        if (error != null) {
            answer.put("Success", false);
            answer.put("NavigateURL", null);
            answer.put("ErrorCode", 14050);
            answer.put("ErrorMessage", error);
            answer.put("TransactionRefNo", null);
            StubServer.sendJson(exchange, answer);
            return;
        }
        Transaction transaction = new Transaction();
        transaction.token = UUID.randomUUID().toString().replace("-", "");
        transaction.transactionRefNo = "99" + refNumbers.incrementAndGet();
        transaction.currencyCode = text(request, "CurrencyCode");
        transaction.paymentAmount = new BigDecimal(text(request, "Amount")).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        transaction.merchantReference = text(request, "MerchantReference");
        transaction.merchantData = text(request, "MerchantData");
        transaction.establishedDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        transaction.successUrl = text(request, "SuccessURL");
        transaction.failureUrl = text(request, "FailureURL");
        transaction.cancellationUrl = text(request, "CancellationURL");
        transaction.notificationUrl = text(request, "NotificationURL");
        transactions.put(transaction.token, transaction);
        answer.put("Success", true);
        answer.put("NavigateURL", StubServer.baseUrl(exchange) + "/poli/pay?token=" + transaction.token);
        answer.put("ErrorCode", 0);
        answer.put("ErrorMessage", null);
        answer.put("TransactionRefNo", transaction.transactionRefNo);
        StubServer.sendJson(exchange, answer);
    }

    private static String initiateError(JsonObject request) {
        String amount = text(request, "Amount");
        try {
            if (amount == null || new BigDecimal(amount).signum() <= 0) {
                return "Amount must be positive";
            }
        } catch (NumberFormatException e) {
            return "Amount is not a number";
        }
        if (!"NZD".equals(text(request, "CurrencyCode")) && !"AUD".equals(text(request, "CurrencyCode"))) {
            return "CurrencyCode is not supported";
        }
        for (String name : new String[]{"MerchantReference", "MerchantHomepageURL", "SuccessURL", "NotificationURL"}) {
            if (text(request, name) == null || text(request, name).isEmpty()) {
                return name + " is required";
            }
        }
        return null;
    }

    private void transaction(HttpExchange exchange) throws IOException {
        if (!MERCHANT_AUTH.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            StubServer.send(exchange, 401, "application/json; charset=utf-8", "{\"Message\":\"Authorization has been denied for this request.\"}");
            return;
        }
        Transaction transaction = transactions.get(String.valueOf(StubServer.requestParams(exchange).get("token")));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (transaction == null) {
            answer.put("ErrorCode", "14053");
            answer.put("ErrorMessage", "the token is invalid");
        } else {
            answer.put("TransactionRefNo", transaction.transactionRefNo);
            answer.put("CurrencyCode", transaction.currencyCode);
            answer.put("PaymentAmount", transaction.paymentAmount);
            answer.put("AmountPaid", "Completed".equals(transaction.statusCode) ? transaction.paymentAmount : "0");
            answer.put("EstablishedDateTime", transaction.establishedDateTime);
            answer.put("TransactionStatusCode", transaction.statusCode);
            answer.put("ErrorCode", "0");
            answer.put("MerchantReference", transaction.merchantReference);
            answer.put("MerchantData", transaction.merchantData);
        }
        StubServer.sendJson(exchange, answer);
    }

    /** The bank page a payer is sent to: the transaction to pay. */
    private void payPage(HttpExchange exchange) throws IOException {
        Transaction transaction = transactions.get(String.valueOf(StubServer.requestParams(exchange).get("token")));
        if (transaction == null) {
            StubServer.send(exchange, 404, "text/plain; charset=utf-8", "no such transaction");
            return;
        }
        Map<String, String> shown = new LinkedHashMap<>();
        shown.put("TransactionRefNo", transaction.transactionRefNo);
        shown.put("MerchantReference", transaction.merchantReference);
        shown.put("PaymentAmount", transaction.paymentAmount);
        shown.put("CurrencyCode", transaction.currencyCode);
        shown.put("TransactionStatusCode", transaction.statusCode);
        StubServer.sendJson(exchange, shown);
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }
}

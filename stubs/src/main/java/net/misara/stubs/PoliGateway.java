/*
 * Stand-in for POLi, the online bank-transfer gateway (settings poli.merchant.url,
 * poli.merchant.query, poli.merchant.code, poli.merchant.auth; the service's
 * poli.merchant.notify and poli.merchant.front are handed to it in each transaction).
 *
 * POST /poli/initiate (Basic auth code:auth, JSON InitiateTransaction body) keeps a new
 * transaction and answers its token inside the NavigateURL and a TransactionRefNo.
 * GET /poli/pay?token=...&status=Completed|Cancelled|Failed is the payer finishing at the bank
 * (Completed when no status is given): it settles the transaction, nudges the NotificationURL
 * with the form field Token, as POLi does, and redirects the payer to the success, cancellation
 * or failure URL.
 * GET /poli/transaction?token=... (Basic auth) answers the transaction as GetTransaction does.
 */
package net.misara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps POLi-style transactions in memory, keyed by a random 32-hex-character token that initiate
 * creates and hands out inside the NavigateURL. pay and transaction look a transaction up by that
 * token, so initiate must come first; an unknown token gives a 404 from pay and an ErrorCode 14050
 * answer from transaction. pay moves a transaction out of Initiated only once, under a lock on
 * that transaction, which transaction also takes while serialising it. The notice and the redirect
 * happen after that lock is released. Reference numbers come from a counter that starts just above
 * 996100000000, and these numbers and all transactions are lost when the process stops.
 */
class PoliGateway {

    /** The InitiateTransaction body, as the service sends it. */
    static class Initiate {
        BigDecimal Amount;
        String CurrencyCode;
        String MerchantReference;
        String MerchantData;
        String MerchantHomepageURL;
        String SuccessURL;
        String FailureURL;
        String CancellationURL;
        String NotificationURL;
    }

    /** A transaction as GetTransaction answers it. */
    static class Transaction {
        String TransactionRefNo;
        String CurrencyCode;
        String CountryName = "New Zealand";
        String CountryCode = "NZ";
        String PaymentAmount;
        String AmountPaid = "0";
        String EstablishedDateTime;
        String MerchantEstablishedDateTime;
        String StartDateTime;
        String EndDateTime;
        String BankReceipt;
        String BankReceiptDateTime;
        String TransactionStatusCode = "Initiated";
        String ErrorCode;
        String ErrorMessage;
        String FinancialInstitutionCode = "LocalBank";
        String FinancialInstitutionCountryCode = "NZ";
        String FinancialInstitutionName = "Local Bank";
        String MerchantReference;
        String MerchantData;
        transient Initiate request;
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    private final AtomicLong refNo = new AtomicLong(996100000000L);

    void mount(HttpServer server) {
        server.createContext("/poli/initiate", this::initiate);
        server.createContext("/poli/pay", this::pay);
        server.createContext("/poli/transaction", this::transaction);
    }

    private void initiate(HttpExchange exchange) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        Initiate request;
        try {
            request = StubServer.GSON.fromJson(StubServer.readBody(exchange), Initiate.class);
        } catch (RuntimeException e) {
            request = null;
        }
        String error = !authorised(exchange) ? "Merchant authentication failed"
                : request == null || request.Amount == null || request.Amount.signum() <= 0 ? "Invalid amount"
                : StubServer.isBlank(request.CurrencyCode) ? "Invalid currency code"
                : StubServer.isBlank(request.MerchantReference) ? "Invalid merchant reference"
                : StubServer.isBlank(request.NotificationURL) || StubServer.isBlank(request.SuccessURL) ? "Invalid URL"
                : null;
        if (error != null) {
            reply.put("Success", false);
            reply.put("NavigateURL", null);
            reply.put("ErrorCode", 1001);
            reply.put("ErrorMessage", error);
            reply.put("TransactionRefNo", null);
            StubServer.sendJson(exchange, reply);
            return;
        }
        Transaction txn = new Transaction();
        String token = UUID.randomUUID().toString().replace("-", "");
        String now = LocalDateTime.now().format(TIME);
        txn.request = request;
        txn.TransactionRefNo = String.valueOf(refNo.incrementAndGet());
        txn.CurrencyCode = request.CurrencyCode;
        txn.PaymentAmount = request.Amount.stripTrailingZeros().toPlainString();
        txn.EstablishedDateTime = now;
        txn.MerchantEstablishedDateTime = now;
        txn.StartDateTime = now;
        txn.MerchantReference = request.MerchantReference;
        txn.MerchantData = request.MerchantData;
        transactions.put(token, txn);
        reply.put("Success", true);
        reply.put("NavigateURL", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/poli/pay?token=" + token);
        reply.put("ErrorCode", 0);
        reply.put("ErrorMessage", "");
        reply.put("TransactionRefNo", txn.TransactionRefNo);
        StubServer.sendJson(exchange, reply);
    }

    private void pay(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        Transaction txn = transactions.get(query.getOrDefault("token", ""));
        if (txn == null) {
            StubServer.send(exchange, 404, "text/plain", "unknown token");
            return;
        }
        String target;
        synchronized (txn) {
            if (!"Initiated".equals(txn.TransactionStatusCode)) {
                StubServer.send(exchange, 409, "text/plain", "transaction is " + txn.TransactionStatusCode);
                return;
            }
            String status = query.getOrDefault("status", "Completed");
            String now = LocalDateTime.now().format(TIME);
            txn.EndDateTime = now;
            if ("Completed".equals(status)) {
                txn.TransactionStatusCode = "Completed";
                txn.AmountPaid = txn.PaymentAmount;
                txn.BankReceipt = "R" + txn.TransactionRefNo;
                txn.BankReceiptDateTime = now;
                target = txn.request.SuccessURL;
            } else if ("Cancelled".equals(status)) {
                txn.TransactionStatusCode = "Cancelled";
                target = txn.request.CancellationURL;
            } else {
                txn.TransactionStatusCode = "Failed";
                target = txn.request.FailureURL;
            }
        }
        int notified = StubServer.post(txn.request.NotificationURL, "application/x-www-form-urlencoded",
                "Token=" + URLEncoder.encode(query.get("token"), "UTF-8"));
        exchange.getResponseHeaders().set("X-Notification-Status", String.valueOf(notified));
        StubServer.redirect(exchange, target == null ? "" : target);
    }

    private void transaction(HttpExchange exchange) throws IOException {
        if (!authorised(exchange)) {
            StubServer.send(exchange, 401, StubServer.JSON,
                    "{\"ErrorCode\":\"1\",\"ErrorMessage\":\"Merchant authentication failed\"}");
            return;
        }
        Transaction txn = transactions.get(StubServer.query(exchange).getOrDefault("token", ""));
        if (txn == null) {
            Transaction unknown = new Transaction();
            unknown.TransactionStatusCode = null;
            unknown.ErrorCode = "14050";
            unknown.ErrorMessage = "Transaction not found";
            StubServer.sendJson(exchange, unknown);
            return;
        }
        synchronized (txn) {
            StubServer.sendJson(exchange, txn);
        }
    }

    /** POLi checks the merchant's Basic credentials (code:auth); any non-empty pair passes here. */
    private static boolean authorised(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        try {
            String pair = new String(java.util.Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon > 0 && colon < pair.length() - 1;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}

/*
 * Stand-in for the PayEase online-bank gateway: the gatewayurl of the PayEase rows of
 * s_paycompany_info points at /payease/pay, where the payer's browser brings the checkout form that
 * the service signs (GET /v2/gatewaydata/{nonce}).
 *
 * POST /payease/pay (the form's fields) checks v_md5info, the HMAC-MD5 in hex of v_moneytype, v_ymd,
 * v_amount, v_rcvname, v_oid, v_mid and v_url under the merchant's key, keeps the order and shows
 * the payer a page to pay or cancel. GET /payease/confirm?token=...&result=pay|cancel is the payer's
 * choice. On pay it POSTs the asynchronous notice (v_pstatus 1) to the notify URL the merchant
 * registered with PayEase, the setting stubs.payease.notify.url (else /notify/payease of the service
 * on 127.0.0.1 and the setting server.port, 8080 by default); then, paid or not (v_pstatus 20 or
 * 30), it sends the payer back to the form's v_url.
 * Both carry v_md5money, the HMAC-MD5 of v_amount and v_moneytype under the merchant's key, and
 * v_sign, PayEase's MD5withRSA signature in hex: of v_oid, v_pstatus, v_amount, v_moneytype and
 * v_count for the notice, of the first four for the return. The merchant's key is read from the
 * service's database (the private_key attribute of the PayEase row whose account_no is v_mid);
 * PayEase's private key is Private1024.key of the project's key files (StubServer.keyFile), whose
 * public half the service checks with.
 */
package net.misara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class PayeaseGateway {

    /** An order brought by a payer: the form and the merchant's key. */
    static class Order extends StubServer.CheckoutOrder {
        String key;
    }

    /** The bank the payer pays with where the form names none (v_pmode). */
    private static final String DEFAULT_BANK = "101";

    private final Map<String, Order> orders = new ConcurrentHashMap<>();

    void mount(HttpServer server) {
        server.createContext("/payease/pay", this::pay);
        server.createContext("/payease/confirm", this::confirm);
    }

    private void pay(HttpExchange exchange) throws IOException {
        Map<String, String> form = StubServer.requestParams(exchange);
        String key;
        try {
            key = merchantKey(form.get("v_mid"));
        } catch (SQLException e) {
            StubServer.send(exchange, 500, "text/plain; charset=utf-8", "merchant keys unavailable: " + e.getMessage());
            return;
        }
        if (key == null) {
            StubServer.send(exchange, 400, "text/plain; charset=utf-8", "unknown merchant " + form.get("v_mid"));
            return;
        }
        String signed = form.get("v_moneytype") + form.get("v_ymd") + form.get("v_amount") + form.get("v_rcvname")
                + form.get("v_oid") + form.get("v_mid") + form.get("v_url");
        if (!hmac(signed, key).equals(form.get("v_md5info"))) {
            StubServer.send(exchange, 400, "text/plain; charset=utf-8", "v_md5info does not match");
            return;
        }
        Order order = new Order();
        order.form = form;
        order.key = key;
        StubServer.sendCheckoutPage(exchange, orders, order, "PayEase", "Order " + form.get("v_oid") + " of merchant "
                + form.get("v_mid") + ": " + form.get("v_amount") + " CNY", "/payease/confirm");
    }

    private void confirm(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        Order order = StubServer.finishCheckout(exchange, orders, query.get("token"));
        if (order == null) {
            return;
        }
        boolean paid = "pay".equals(query.get("result"));
        Map<String, String> form = order.form;
        String mode = StubServer.isEmpty(form.get("v_pmode")) ? DEFAULT_BANK : form.get("v_pmode");
        try {
            if (paid) {
                Map<String, String> notice = new LinkedHashMap<>();
                notice.put("v_oid", form.get("v_oid"));
                notice.put("v_pstatus", "1");
                notice.put("v_pstring", "paid");
                notice.put("v_pmode", mode);
                notice.put("v_amount", form.get("v_amount"));
                notice.put("v_moneytype", form.get("v_moneytype"));
                notice.put("v_count", "1");
                notice.put("v_md5money", hmac(form.get("v_amount") + form.get("v_moneytype"), order.key));
                notice.put("v_sign", rsa(form.get("v_oid") + "1" + form.get("v_amount") + form.get("v_moneytype") + "1"));
                String notifyUrl = System.getProperty("stubs.payease.notify.url",
                        "http://127.0.0.1:" + System.getProperty("server.port", "8080") + "/notify/payease");
                int notified = StubServer.post(notifyUrl, "application/x-www-form-urlencoded", StubServer.encode(notice));
                exchange.getResponseHeaders().set("X-Notification-Status", String.valueOf(notified));
            }
            String status = paid ? "20" : "30";
            Map<String, String> back = new LinkedHashMap<>();
            back.put("v_oid", form.get("v_oid"));
            back.put("v_pmode", mode);
            back.put("v_pstatus", status);
            back.put("v_pstring", paid ? "paid" : "cancelled");
            back.put("v_md5info", hmac(form.get("v_oid") + status + form.get("v_amount") + form.get("v_moneytype"), order.key));
            back.put("v_amount", form.get("v_amount"));
            back.put("v_moneytype", form.get("v_moneytype"));
            back.put("v_md5money", hmac(form.get("v_amount") + form.get("v_moneytype"), order.key));
            back.put("v_sign", rsa(form.get("v_oid") + status + form.get("v_amount") + form.get("v_moneytype")));
            String url = form.get("v_url");
            StubServer.redirect(exchange, url + (url.contains("?") ? "&" : "?") + StubServer.encode(back));
        } catch (GeneralSecurityException e) {
            StubServer.send(exchange, 500, "text/plain; charset=utf-8", "cannot sign: " + e);
        }
    }

    /** The HMAC key (private_key attribute) of the PayEase row of the merchant (account_no = v_mid), or null. */
    private static String merchantKey(String mid) throws SQLException {
        try (Connection db = StubServer.database();
             PreparedStatement select = StubServer.prepare(db,
                     "select attribute from s_paycompany_info where code = 0 and account_no = ?", mid)) {
            try (ResultSet row = select.executeQuery()) {
                return row.next() ? (String) StubServer.GSON.fromJson(row.getString(1), Map.class).get("private_key") : null;
            }
        }
    }

    /** HMAC-MD5 of the text under the key, in lower-case hex. */
    private static String hmac(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            return String.format("%032x", new BigInteger(1, mac.doFinal(text.getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** PayEase's MD5withRSA signature of the text, in hex. */
    private static String rsa(String text) throws IOException, GeneralSecurityException {
        String pem = new String(Files.readAllBytes(StubServer.keyFile("Private1024.key")), StandardCharsets.US_ASCII);
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]+-----", ""))));
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initSign(key);
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : signature.sign()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}

/*
 * Stand-in for the UnionPay online payment gateway: the gatewayurl of the UnionPay rows of
 * s_paycompany_info points at /unionpay/pay, where the payer's browser brings the checkout form that
 * the service signs (GET /v2/gatewaydata/{nonce}).
 *
 * Both ways a message is signed with SHA256withRSA over its non-empty fields but Signature, sorted
 * by name and joined as name=value with '&', in Base64 in the field Signature. POST /unionpay/pay
 * (the form's fields) checks the form with the merchant's certificate, keeps the order and shows
 * the payer a page to pay or cancel. GET /unionpay/confirm?token=...&result=pay|cancel is the
 * payer's choice. On pay it POSTs the result (OrderStatus 0000) to the form's MerBgUrl as
 * name=value pairs in a text/plain body; then, paid or not (0000 or 0001), it sends the payer back
 * to the form's MerPageUrl with the result in the query. Results are signed with the gateway's key.
 * The keys are the project's key files (StubServer.keyFile): the merchant's certificate
 * unionpay-merchant.cer and the gateway's keystore unionpay-gateway.p12, whose certificate the
 * service checks with.
 */
package net.misara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class UnionpayGateway {

    /** The password of the gateway's keystore and key, and the key's alias. */
    private static final String GATEWAY_KEY_PASSWORD = "local-gateway";
    private static final String GATEWAY_KEY_ALIAS = "gateway";

    private final Map<String, StubServer.CheckoutOrder> orders = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() % 1000000000L);

    void mount(HttpServer server) {
        server.createContext("/unionpay/pay", this::pay);
        server.createContext("/unionpay/confirm", this::confirm);
    }

    private void pay(HttpExchange exchange) throws IOException {
        Map<String, String> form = StubServer.requestParams(exchange);
        boolean verified;
        try {
            verified = verify(form);
        } catch (GeneralSecurityException e) {
            verified = false;
        }
        if (!verified) {
            StubServer.send(exchange, 400, "text/plain; charset=utf-8", "Signature does not match");
            return;
        }
        StubServer.CheckoutOrder order = new StubServer.CheckoutOrder();
        order.form = form;
        StubServer.sendCheckoutPage(exchange, orders, order, "UnionPay", "Order " + form.get("MerOrderNo") + " of merchant "
                + form.get("MerId") + ": " + form.get("OrderAmt") + " cents " + form.get("CurryNo"), "/unionpay/confirm");
    }

    private void confirm(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        StubServer.CheckoutOrder order = StubServer.finishCheckout(exchange, orders, query.get("token"));
        if (order == null) {
            return;
        }
        boolean paid = "pay".equals(query.get("result"));
        Map<String, String> form = order.form;
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        Map<String, String> result = new LinkedHashMap<>();
        for (String field : new String[] {"Version", "MerId", "MerOrderNo", "TranDate", "TranTime", "OrderAmt", "TranType",
                "ProductType", "BusiType", "CurryNo"}) {
            result.put(field, form.get(field));
        }
        result.put("OrderStatus", paid ? "0000" : "0001");
        result.put("AcqSeqId", String.valueOf(sequence.incrementAndGet()));
        result.put("AcqDate", now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        result.put("CompleteDate", now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        result.put("CompleteTime", now.format(DateTimeFormatter.ofPattern("HHmmss")));
        try {
            result.put("Signature", sign(result));
        } catch (GeneralSecurityException e) {
            StubServer.send(exchange, 500, "text/plain; charset=utf-8", "cannot sign: " + e);
            return;
        }
        if (paid) {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> field : result.entrySet()) {
                if (!StubServer.isEmpty(field.getValue())) {
                    body.append(body.length() > 0 ? "&" : "").append(field.getKey()).append('=').append(field.getValue());
                }
            }
            int notified = StubServer.post(form.get("MerBgUrl"), "text/plain; charset=utf-8", body.toString());
            exchange.getResponseHeaders().set("X-Notification-Status", String.valueOf(notified));
        }
        result.values().removeIf(StubServer::isEmpty);
        String url = form.get("MerPageUrl");
        StubServer.redirect(exchange, url + (url.contains("?") ? "&" : "?") + StubServer.encode(result));
    }

    /** Checks the form's Signature with the merchant's certificate. */
    private static boolean verify(Map<String, String> form) throws IOException, GeneralSecurityException {
        String signature = form.get("Signature");
        if (StubServer.isEmpty(signature)) {
            return false;
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        try (InputStream in = Files.newInputStream(StubServer.keyFile("unionpay-merchant.cer"))) {
            verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        verifier.update(StubServer.signContent(form, "Signature").getBytes(StandardCharsets.UTF_8));
        try {
            return verifier.verify(Base64.getMimeDecoder().decode(signature));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The gateway's signature of the fields, in Base64. */
    private static String sign(Map<String, String> fields) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(StubServer.keyFile("unionpay-gateway.p12"))) {
            store.load(in, GATEWAY_KEY_PASSWORD.toCharArray());
        }
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign((PrivateKey) store.getKey(GATEWAY_KEY_ALIAS, GATEWAY_KEY_PASSWORD.toCharArray()));
        signer.update(StubServer.signContent(fields, "Signature").getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }
}

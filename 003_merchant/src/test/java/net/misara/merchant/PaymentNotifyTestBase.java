package net.misara.merchant;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.misara.common.domain.TransactionStatus;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.UTCTime;
import net.misara.merchant.repository.TransactionOrderMapper;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

/**
 * Fixtures of the payment-notification jobs: a merchant with an NZD wallet and a pricing plan for
 * the gateway, a pending order in that wallet as the checkout leaves it, and the checks of what a
 * completed payment does (order, wallet, wallet details, the merchant's callback).
 */
public abstract class PaymentNotifyTestBase extends CheckoutTestBase {

    /** Margin of the test pricing plans, paid by the merchant: an order of 100.00 credits 98.00. */
    protected static final BigDecimal MARGIN = new BigDecimal("0.02");

    @Autowired
    protected TransactionOrderMapper transactionOrderMapper;

    /**
     * A pending online order of the shop's wallet for the gateway (paid in CNY at 4.8), as the
     * checkout writes it, with the shop's site at MerchantSite as its callback_url.
     */
    protected TransactionOrder order(Shop shop, String paymentMethod, String amount) {
        return order(shop, paymentMethod, amount, o -> { });
    }

    protected TransactionOrder order(Shop shop, String paymentMethod, String amount, Consumer<TransactionOrder> adjust) {
        pricingPlan(shop, paymentMethod.toUpperCase(), "online", 0, "NZD", MARGIN.toPlainString(), true);
        String now = UTCTime.getUTCTime();
        TransactionOrder order = TransactionOrder.builder().orderId("N" + unique()).nonce("nonce" + unique()).type("Online")
                .inApp(0).paymentMethod(paymentMethod).currency("NZD").payCurrency("NZD").amount(new BigDecimal(amount))
                .payAmount(new BigDecimal(amount)).payAmountCNY(new BigDecimal(amount).multiply(new BigDecimal("4.8")))
                .organisationId(shop.orgId).userId(shop.login.userId).accountCode(shop.wallet).status(TransactionStatus.pending).customerOrderId("ref" + unique())
                .returnUrl("http://shop.example/return").callbackUrl(stubsUrl + "/merchant/notify/org" + shop.orgId)
                .productName("Test goods").createDate(now).modifyDate(now).build();
        adjust.accept(order);
        assertEquals(1, transactionOrderMapper.insert(order));
        return order;
    }

    protected TransactionOrder reload(TransactionOrder order) {
        return transactionOrderMapper.selectOrderByOrderId(order.getOrderId());
    }

    /**
     * Checks what a completed payment of the order does: the order is success, the wallet holds
     * the amount less the margin, its details list the payment and the margin fee with the
     * balances after each, and the merchant is called back for the order.
     */
    protected void assertPaid(Shop shop, TransactionOrder order) {
        assertEquals(TransactionStatus.success, reload(order).getStatus());
        BigDecimal fee = order.getAmount().multiply(MARGIN);
        BigDecimal credited = order.getAmount().subtract(fee);
        assertEquals(0, credited.compareTo(balanceOf(shop.wallet)));
        Map<String, Object> payment = jdbc.queryForMap("select * from d_wallet_detail where transaction_id = ?", order.getOrderId());
        assertEquals(0, order.getAmount().compareTo((BigDecimal) payment.get("transaction_amount")));
        assertEquals(0, credited.compareTo((BigDecimal) payment.get("available_balance")));
        assertEquals(0, fee.negate().compareTo(jdbc.queryForObject("select transaction_amount from d_wallet_detail"
                + " where code = ? and transaction_type = 'TransactionFee'", BigDecimal.class, shop.wallet)));
        assertCallback(shop, order, true);
    }

    /**
     * Waits for the merchant's callback of the order at its callback_url: one, paid or failed,
     * signed under the shop's API key as the merchant checks it.
     */
    protected void assertCallback(Shop shop, TransactionOrder order, boolean success) {
        String site = order.getCallbackUrl().substring(order.getCallbackUrl().lastIndexOf('/') + 1);
        try {
            await(() -> !callbacks(site, order).isEmpty());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        List<Map<?, ?>> callbacks = callbacks(site, order);
        assertEquals(1, callbacks.size());
        Map<?, ?> callback = callbacks.get(0);
        assertEquals(success ? "paid" : "failed", callback.get("status"));
        assertEquals(order.getCustomerOrderId(), callback.get("merchant_reference"));
        assertEquals(hmac("" + callback.get("merchant_reference") + callback.get("payment_method") + callback.get("status")
                + callback.get("currency") + callback.get("amount"), shop.key), callback.get("signature"));
    }

    private List<Map<?, ?>> callbacks(String site, TransactionOrder order) {
        List<Map<?, ?>> notified = stub("/merchant/notified?shop=" + site);
        return notified.stream().filter(n -> order.getOrderId().equals(n.get("order_id"))).collect(Collectors.toList());
    }

    /** GETs a gateway's browser return and gives the address the service redirects the payer to. */
    protected String redirect(String path, Map<String, String> params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append(query.length() == 0 ? "?" : "&").append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        ResponseEntity<String> response = browse(path + query, null);
        assertEquals(302, response.getStatusCodeValue());
        return location(response);
    }

    /** The partner id and MD5 key of the seeded Alipay NZD online account. */
    protected Map<String, Object> alipayAccount() {
        return jdbc.queryForMap("select account_no, account_password from s_paycompany_info where code = 1 and sub_type = 'ONLINE' and currency = '1'");
    }

    protected String alipayKey() {
        return (String) alipayAccount().get("account_password");
    }

    /** Alipay's notification of the order's trade status, signed with the account's MD5 key. */
    protected Map<String, String> alipayNotice(TransactionOrder order, String status) {
        Map<String, String> n = new LinkedHashMap<>();
        n.put("notify_id", "nid" + unique());
        n.put("notify_type", "trade_status_sync");
        n.put("notify_time", "2024-01-01 10:00:00");
        n.put("out_trade_no", order.getOrderId());
        n.put("currency", "NZD");
        n.put("total_fee", order.getAmount().toPlainString());
        n.put("trade_status", status);
        n.put("trade_no", "2024" + unique());
        n.put("sign_type", "MD5");
        n.put("sign", md5Sign(n, alipayKey()));
        return n;
    }

    /** The attribute JSON of the seeded pay company row of the gateway code (s_paycompany_info.code) for NZD online. */
    protected Map<String, Object> attributes(int code) {
        return new com.google.gson.Gson().fromJson(jdbc.queryForObject("select attribute from s_paycompany_info"
                + " where code = ? and sub_type = 'ONLINE' and currency = '1'", String.class, code), Map.class);
    }

    /** A gateway's RSA private key, from the project's key file at path (PKCS#8 PEM). */
    protected static PrivateKey gatewayKey(String path) throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]+-----", ""))));
    }

    protected static byte[] rsaSign(String algorithm, PrivateKey key, String text) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(key);
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return signature.sign();
    }

    /** The gateways' MD5 signature: the non-empty fields but sign and sign_type, sorted, as k=v joined by '&', then the key. */
    protected static String md5Sign(Map<String, String> fields, String key) {
        StringBuilder text = new StringBuilder();
        new TreeMap<>(fields).forEach((k, v) -> {
            if (!k.equals("sign") && !k.equals("sign_type") && v != null && !v.isEmpty()) {
                text.append(text.length() > 0 ? "&" : "").append(k).append('=').append(v);
            }
        });
        return DigestUtils.md5Hex((text + key).getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * Checks how the merchant service handles the gateway's callbacks: the asynchronous payment
 * notice, the browser return and the foreign-exchange settlement notice. payeaseShop binds a
 * wallet to the seeded gateway account. notice and exchange build callback forms from an order,
 * with HMAC-MD5 money digests keyed by the account's stored private key, and an RSA signature from
 * a key file on the payment notice. Tests post these through the base's postForm and redirect
 * helpers, then check order status, settled columns and wallet balance. Forged variants change one
 * field or the signing key, and the test shows the service refuses them without side effects.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.security.PrivateKey;
import java.util.LinkedHashMap;
import java.util.Map;

import net.misara.common.domain.TransactionStatus;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.repository.WalletPayeaseMapper;
import net.misara.merchant.service.ITransactionOrderModule;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.HmacUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;

/** PayEase notifications (async, browser return, foreign exchange settlement). */
public class PayeaseNotifyJobsTest extends PaymentNotifyTestBase {

    /** PayEase's private key, of the project's key files; the service checks with its public half. */
    private static final String PAYEASE_KEY = "gateway-keys/Private1024.key";

    /**
     * A different private key, used to sign a notice that must fail verification.
     */
    @Value("${alipay.private.key.path}")
    private String otherKeyPath;

    @Autowired
    private WalletPayeaseMapper walletPayeaseMapper;

    @Autowired
    private ITransactionOrderModule orders;

    /** A shop whose NZD wallet takes PayEase, served by the seeded PayEase account. */
    private Shop payeaseShop() {
        Shop shop = shop(1, "0");
        // The wallet is bound to the account number of the seeded gateway row with code 0.
        walletPayeaseMapper.addWalletPayease(shop.wallet,
                jdbc.queryForObject("select account_no from s_paycompany_info where code = 0", String.class));
        return shop;
    }

    /** HMAC-MD5 in hex with the PayEase account's private key. */
    private String hmac(String text) {
        // The key is read from the account's attribute JSON on every call.
        return HmacUtils.hmacMd5Hex((String) attributesOfPayease().get("private_key"), text);
    }

    private Map<String, Object> attributesOfPayease() {
        // The attribute column is parsed into a map, which also supplies the id defaults checked
        // below.
        return new com.google.gson.Gson().fromJson(jdbc.queryForObject("select attribute from s_paycompany_info where code = 0",
                String.class), Map.class);
    }

    private String rsa(PrivateKey key, String text) throws Exception {
        return Hex.encodeHexString(rsaSign("MD5withRSA", key, text));
    }

    private Map<String, String> notice(TransactionOrder order, PrivateKey key) throws Exception {
        Map<String, String> n = new LinkedHashMap<>();
        n.put("v_oid", order.getOrderId());
        n.put("v_pstatus", "1");
        n.put("v_pstring", "paid");
        n.put("v_pmode", "101");
        // setScale(2) without a rounding mode throws if the amount has more than two decimals.
        // This turns 20.00 into the plain string sent as the amount.
        n.put("v_amount", order.getPayAmountCNY().setScale(2).toPlainString());
        n.put("v_moneytype", "0");
        n.put("v_count", "1");
        // The money digest covers the amount followed by the currency code 0.
        n.put("v_md5money", hmac(n.get("v_amount") + "0"));
        // The signed text joins oid, pstatus, amount, moneytype and count in that order, the same
        // values set above.
        n.put("v_sign", rsa(key, n.get("v_oid") + "1" + n.get("v_amount") + "0" + "1"));
        return n;
    }

    private Map<String, String> exchange(TransactionOrder order) throws Exception {
        Map<String, String> n = new LinkedHashMap<>();
        n.put("v_mid", "10001");
        n.put("v_oid", order.getOrderId());
        n.put("v_amount", order.getPayAmountCNY().setScale(2).toPlainString());
        n.put("v_moneytype", "0");
        // The settlement reports the CNY amount, the order's own amount and a fixed rate of 4.8.
        n.put("v_cbprmbamount", n.get("v_amount"));
        n.put("v_cbptransamount", order.getAmount().toPlainString());
        n.put("v_cbpexchangerate", "4.8");
        n.put("v_cbptranstime", "20240101100000");
        // The settlement is signed only by an HMAC over the URL-encoded oid, amount and currency
        // code, with no RSA part.
        n.put("v_sign", hmac(URLEncoder.encode(order.getOrderId() + n.get("v_amount") + "0", "UTF-8")));
        return n;
    }

    @Test
    public void aPayerPaysAtPayeaseAndTheNoticeCompletesThePayment() throws Exception {
        Shop shop = payeaseShop();
        pricingPlan(shop, "PAYEASE", "online", 0, "NZD", MARGIN.toPlainString(), true);
        // callback_url points at the stubs server, which records the merchant callback.
        String nonce = (String) transaction(shop, "payease", "callback_url", stubsUrl + "/merchant/notify/org" + shop.orgId).get("nonce");

        ResponseEntity<String> back = payAtGateway(nonce, "pay");
        // The header reports that the merchant callback answered 200.
        assertEquals("200", back.getHeaders().getFirst("X-Notification-Status"));
        TransactionOrder order = orders.getOrderByNonce(nonce);
        assertPaid(shop, order);
        // Follows the gateway's return redirect and then the service's own. The final URL carries
        // the reference, method, status, currency and amount.
        assertTrue(location(browse(location(back), null)).startsWith("http://shop.example/return?merchant_reference="
                + order.getCustomerOrderId() + "&payment_method=onlineBank&status=paid&currency=NZD&amount=10.00&order_id="));
    }

    @Test
    public void theAccountsIdDefaultsFillTheIdFieldsThePayerLeavesBlank() {
        Shop shop = payeaseShop();
        pricingPlan(shop, "PAYEASE", "online", 0, "NZD", MARGIN.toPlainString(), true);
        Map<String, Object> account = attributesOfPayease();

        Map<?, ?> named = post("/v2/gatewaydata", map("nonce", transaction(shop, "payease").get("nonce"), "idName", "Pat Payer"), null);
        // When only the name is given, the id number comes from the account's defaults, and the
        // reverse holds in the second call.
        assertEquals(account.get("v_idnumber"), ((Map<?, ?>) named.get("gatewaydata")).get("v_idnumber"));
        Map<?, ?> numbered = post("/v2/gatewaydata", map("nonce", transaction(shop, "payease").get("nonce"), "idNumber", "110101199001011234"), null);
        assertEquals(account.get("v_idname"), ((Map<?, ?>) numbered.get("gatewaydata")).get("v_idname"));
    }

    @Test
    public void aPayerWhoBearsTheMarginHasItInThePayAmount() {
        Shop shop = payeaseShop();
        // false makes the payer bear the margin, so a 10.00 order is charged 10.20.
        pricingPlan(shop, "PAYEASE", "online", 0, "NZD", MARGIN.toPlainString(), false);
        String nonce = (String) transaction(shop, "payease").get("nonce");

        // The pay amount is set once the gateway data is fetched.
        assertCode(0, get("/v2/gatewaydata/" + nonce, null));

        assertAmount("10.20", orders.getOrderByNonce(nonce).getPayAmount());
    }

    @Test
    public void payeaseNotificationRules() throws Exception {
        Shop shop = payeaseShop();
        TransactionOrder order = order(shop, "payease", "20.00");

        // signed with another RSA key, or with a wrong money digest: refused, nothing changes
        assertEquals("error", postForm("/notify/payease", notice(order, gatewayKey(otherKeyPath))));
        Map<String, String> forged = notice(order, gatewayKey(PAYEASE_KEY));
        // The money digest is replaced by one over a different text.
        forged.put("v_md5money", hmac("1.000"));
        assertEquals("error", postForm("/notify/payease", forged));
        Map<String, String> forgedExchange = exchange(order);
        // The amount is changed after signing, so the HMAC no longer matches.
        forgedExchange.put("v_amount", "1.00");
        assertEquals("error", postForm("/notify/foreignexchange/payease", forgedExchange));
        // None of the refused calls changed the order status or the wallet balance.
        assertEquals(TransactionStatus.pending, reload(order).getStatus());
        assertAmount("0", balanceOf(shop.wallet));

        // a browser return with a wrong money digest sends the payer back with status failed
        Map<String, String> ret = new LinkedHashMap<>();
        ret.put("v_oid", order.getOrderId());
        ret.put("v_pmode", "101");
        // pstatus 20 with a digest over a different amount sends the payer back with status
        // failed.
        ret.put("v_pstatus", "20");
        ret.put("v_pstring", "paid");
        ret.put("v_md5info", "-");
        ret.put("v_amount", "96.00");
        ret.put("v_moneytype", "0");
        ret.put("v_md5money", hmac("960.000"));
        ret.put("v_sign", rsa(gatewayKey(PAYEASE_KEY), order.getOrderId() + "20" + "96.00" + "0"));
        assertTrue(redirect("/notify/sync/payease", ret).contains("&status=failed&"));

        // the settlement of an order whose payment notice never came completes the payment
        assertEquals("sent", postForm("/notify/foreignexchange/payease", exchange(order)));
        assertEquals(TransactionStatus.success, reload(order).getStatus());
        Map<String, Object> settled = jdbc.queryForMap("select payease_rate, net from d_transaction_order where order_id = ?", order.getOrderId());
        assertAmount("4.8", settled.get("payease_rate"));
        assertAmount("0.40", settled.get("net"));
        assertAmount("19.60", balanceOf(shop.wallet));
    }
}

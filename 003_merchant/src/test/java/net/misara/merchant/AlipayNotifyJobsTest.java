package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.VerifyStatus;
import net.misara.common.model.Invoice;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.UTCTime;
import net.misara.merchant.model.OrgDaigou;
import net.misara.merchant.repository.InvoiceMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.OrgDaigouMapper;
import net.misara.merchant.service.INoSqlModule;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.util.UriComponentsBuilder;

/** Jobs 46 (Alipay notifications, async and browser return) and 47 (pending-order reconciliation). */
public class AlipayNotifyJobsTest extends PaymentNotifyTestBase {

    /** The private half of the project's Alipay key pair, whose public half checks RSA notices. */
    @Value("${alipay.private.key.path}")
    private String alipayKeyPath;

    @Autowired
    private INoSqlModule noSqlModule;

    @Autowired
    private InvoiceMapper invoiceMapper;

    @Autowired
    private OrgDaigouMapper orgDaigouMapper;

    @Autowired
    private OrgWalletMapper orgWalletMapper;

    @Test
    public void alipayNotificationCompletesThePayment() {
        Shop shop = shop();
        TransactionOrder order = order(shop, "alipay", "100.00");

        assertEquals("success", postForm("/notify/alipay", alipayNotice(order, "TRADE_FINISHED")));

        assertPaid(shop, order);
    }

    @Test
    public void alipayNotificationRules() throws Exception {
        Shop shop = shop();
        TransactionOrder order = order(shop, "alipay", "50.00");

        // a wrong signature is refused and changes nothing
        Map<String, String> forged = alipayNotice(order, "TRADE_FINISHED");
        forged.put("total_fee", "5000.00");
        assertEquals("error", postForm("/notify/alipay", forged));
        assertEquals(TransactionStatus.pending, reload(order).getStatus());
        assertAmount("0", balanceOf(shop.wallet));

        // a closed trade fails the order and tells the merchant
        assertEquals("success", postForm("/notify/alipay", alipayNotice(order, "TRADE_CLOSED")));
        assertEquals(TransactionStatus.fail, reload(order).getStatus());
        assertCallback(shop, order, false);
        assertAmount("0", balanceOf(shop.wallet));

        // a paid order is credited and called back once, however often the gateway repeats the notification
        TransactionOrder second = order(shop, "alipay", "10.00");
        Map<String, String> paid = alipayNotice(second, "TRADE_SUCCESS");
        assertEquals("success", postForm("/notify/alipay", paid));
        await(() -> Integer.valueOf(1).equals(jdbc.queryForObject(
                "SELECT notification_flag FROM d_transaction_order WHERE order_id = ?", Integer.class, second.getOrderId())));
        assertEquals("success", postForm("/notify/alipay", paid));
        assertAmount("9.80", balanceOf(shop.wallet));

        // a notification signed with Alipay's RSA key is accepted as well
        TransactionOrder third = order(shop, "alipay", "5.00");
        Map<String, String> rsa = alipayNotice(third, "TRADE_FINISHED");
        rsa.remove("sign");
        rsa.put("sign_type", "RSA");
        String content = new java.util.TreeMap<>(rsa).entrySet().stream().filter(e -> !e.getKey().equals("sign_type"))
                .map(e -> e.getKey() + "=" + e.getValue()).collect(java.util.stream.Collectors.joining("&"));
        rsa.put("sign", Base64.getEncoder().encodeToString(rsaSign("SHA1withRSA", gatewayKey(alipayKeyPath), content)));
        assertEquals("success", postForm("/notify/alipay", rsa));
        assertAmount("14.70", balanceOf(shop.wallet));
        // the callbacks are taken from the queue in turn: once the third's is in, a repeated one would be too
        assertCallback(shop, third, true);
        assertCallback(shop, second, true);
    }

    @Test
    public void paidDaigouInvoiceAwaitsTheMerchantsReview() {
        Shop shop = shop();
        String now = UTCTime.getUTCTime();
        OrgDaigou daigou = new OrgDaigou();
        daigou.setId("DG" + unique());
        daigou.setOrgId(shop.orgId);
        daigou.setUserId(shop.login.userId);
        daigou.setStatus("pending");
        daigou.setAmount(new BigDecimal("60.00"));
        daigou.setCreatedTime(now);
        orgDaigouMapper.save(daigou);
        Invoice invoice = new Invoice();
        invoice.setOrderId("INV" + unique());
        invoice.setOrgId(shop.orgId);
        invoice.setWalletCode(shop.wallet);
        invoice.setCurrency(1);
        invoice.setAmount(new BigDecimal("60.00"));
        invoice.setUserId(shop.login.userId);
        invoice.setStatus(0);
        invoice.setInvoiceType(1);
        invoice.setCustomerId(daigou.getId());
        invoice.setApp(0);
        invoice.setCreateDate(now);
        invoice.setModifyDate(now);
        invoiceMapper.save(invoice);
        TransactionOrder order = order(shop, "alipay", "60.00", o -> {
            o.setType("Invoice");
            o.setCustomerOrderId(invoice.getOrderId());
            o.setVerifyStatus(VerifyStatus.pending);
        });

        assertEquals("success", postForm("/notify/alipay", alipayNotice(order, "TRADE_FINISHED")));

        // the organisation reviews its invoices: the money waits as unavailable, the margin is charged at once
        assertEquals(TransactionStatus.success, reload(order).getStatus());
        OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(shop.wallet);
        assertAmount("60.00", wallet.getUnavailableAmount());
        assertAmount("-1.20", wallet.getAmount());
        assertEquals(Integer.valueOf(2), invoiceMapper.findOne(invoice.getOrderId()).getStatus());
        assertEquals(Integer.valueOf(1), jdbc.queryForObject("select count(*) from d_tasks where parameter like ?", Integer.class,
                "%" + invoice.getOrderId() + "%"));
        OrgDaigou paid = orgDaigouMapper.findOne(daigou.getId());
        assertEquals("paid", paid.getStatus());
        assertEquals("alipay", paid.getPaymentMethod());
    }

    @Test
    public void alipayReturnRedirectsThePayerWithTheResult() throws Exception {
        Shop shop = shop();
        TransactionOrder order = order(shop, "alipay", "20.00");
        Map<String, String> ret = new LinkedHashMap<>();
        ret.put("out_trade_no", order.getOrderId());
        ret.put("currency", "NZD");
        ret.put("total_fee", "20.00");
        ret.put("trade_status", "TRADE_FINISHED");
        ret.put("trade_no", "2024" + unique());
        ret.put("sign_type", "MD5");
        ret.put("sign", md5Sign(ret, alipayKey()));

        assertTrue(redirect("/notify/sync/alipay", ret).startsWith("http://shop.example/return?merchant_reference=" + order.getCustomerOrderId()
                + "&payment_method=alipay&status=paid&currency=NZD&amount=20.00&order_id=" + order.getOrderId() + "&signature="));

        ret.put("trade_status", "TRADE_CLOSED");
        ret.put("sign", md5Sign(ret, alipayKey()));
        assertTrue(redirect("/notify/sync/alipay", ret).contains("&status=failed&"));
    }

    @Test
    public void reconciliationCompletesOrdersPaidAtAlipay() {
        Shop shop = shop();
        TransactionOrder paid = order(shop, "alipay", "30.00");
        TransactionOrder unpaid = order(shop, "alipay", "40.00");
        // the payer pays in the Alipay cashier, and its notification never arrives
        Map<String, String> pay = new LinkedHashMap<>();
        pay.put("service", "create_forex_trade");
        pay.put("partner", (String) alipayAccount().get("account_no"));
        pay.put("_input_charset", "UTF-8");
        pay.put("out_trade_no", paid.getOrderId());
        pay.put("currency", "NZD");
        pay.put("total_fee", "30.00");
        pay.put("sign_type", "MD5");
        pay.put("sign", md5Sign(pay, alipayKey()));
        UriComponentsBuilder cashier = UriComponentsBuilder.fromHttpUrl(stubsUrl + "/alipay/gateway");
        pay.forEach(cashier::queryParam);
        assertTrue(rest.getForObject(cashier.build().encode().toUri(), String.class).contains("paid"));

        List<Map<String, Object>> results = rest.postForObject("/payment/query/alipay", map("begin_seconds", "0", "end_seconds", "600"), List.class);

        Map<String, Object> found = results.stream().filter(r -> paid.getOrderId().equals(r.get("out_trade_no"))).findFirst().get();
        assertEquals(true, found.get("is_success"));
        assertEquals("It is Credential", found.get("private_key"));
        assertPaid(shop, paid);
        Map<String, Object> notFound = results.stream().filter(r -> unpaid.getOrderId().equals(r.get("out_trade_no"))).findFirst().get();
        assertEquals("TRADE_NOT_EXIST", notFound.get("error"));
        assertEquals(TransactionStatus.pending, reload(unpaid).getStatus());

        // a second run while one is going on only answers that it is querying
        noSqlModule.setValue("QueryAlipay", "locked");
        assertEquals("querying", rest.postForObject("/payment/query/alipay", map(), Map.class).get("info"));
    }
}

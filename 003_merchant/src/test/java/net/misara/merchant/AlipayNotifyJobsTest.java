/*
 * Tests the merchant service's Alipay handling from start to finish. They create orders through
 * the merchant API or the base class's order helper, pay them at the Alipay gateway reached
 * through stubsUrl, or post MD5- or RSA-signed notices to /notify/alipay and /notify/sync/alipay.
 * Results are checked in the database, the wallets and the merchant callbacks. The private helpers
 * form a chain: alipayShop gives a priced shop, alipayOrder returns its order's nonce,
 * payAtCashier drives the browser payment, and assertPaidInCny checks the CNY bookkeeping
 * afterwards. The reconciliation test depends on the shared "QueryAlipay" value being unlocked and
 * puts it back when it ends.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.VerifyStatus;
import net.misara.common.model.Invoice;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.payment.util.TransactionNosql;
import net.misara.merchant.model.OrgDaigou;
import net.misara.merchant.repository.InvoiceMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.OrgDaigouMapper;
import net.misara.merchant.service.INoSqlModule;
import net.misara.merchant.service.ITransactionOrderModule;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.util.UriComponentsBuilder;

/** Alipay notifications (async and browser return) and pending-order reconciliation. */
public class AlipayNotifyJobsTest extends PaymentNotifyTestBase {

    /** The private half of the project's Alipay key pair, whose public half checks RSA notices. */
    @Value("${alipay.private.key.path}")
    private String alipayKeyPath;

    /**
     * Holds the "QueryAlipay" value that the reconciliation run checks before it starts.
     */
    @Autowired
    private INoSqlModule noSqlModule;

    @Autowired
    private InvoiceMapper invoiceMapper;

    @Autowired
    private OrgDaigouMapper orgDaigouMapper;

    @Autowired
    private OrgWalletMapper orgWalletMapper;

    @Autowired
    private ITransactionOrderModule orders;

    /**
     * Used to put transaction info under an order's nonce before its notice is posted.
     */
    @Autowired
    private TransactionNosql transactionNosql;

    /** A shop whose NZD wallet takes Alipay, priced for payers in the currency; the payer pays the margin in CNY, the merchant otherwise. */
    private Shop alipayShop(String customerCcy) {
        Shop shop = shop(1, "1");
        pricingPlan(shop, "ALIPAY", "online", 0, customerCcy, MARGIN.toPlainString(), !"CNY".equals(customerCcy));
        return shop;
    }

    /** An order of the shop through the merchant API, called back at the shop's site at MerchantSite; its nonce. */
    private String alipayOrder(Shop shop, Object... more) {
        // The varargs are copied into an ArrayList because the list from Arrays.asList has a fixed
        // size, so addAll on it would throw UnsupportedOperationException.
        List<Object> fields = new java.util.ArrayList<>(java.util.Arrays.asList(more));
        // The callback path ends in the org id, so each shop's merchant callbacks arrive at a path
        // of their own.
        fields.addAll(java.util.Arrays.asList("callback_url", stubsUrl + "/merchant/notify/org" + shop.orgId));
        Map<?, ?> created = transaction(shop, "alipay", fields.toArray());
        // This fails the test on any non-zero code before the nonce is read.
        assertCode(0, created);
        return (String) created.get("nonce");
    }

    /** The payer's browser brings the order's gateway data (asked for as the browser asks) to the Alipay cashier. */
    private ResponseEntity<String> payAtCashier(String nonce, String userAgent, String service) {
        // The user agent decides which cashier service the gateway data names: with null it is
        // create_forex_trade, and with ALIPAY_BROWSER it is create_forex_trade_wap.
        Map<?, ?> checkout = getAs("/v2/gatewaydata/" + nonce, userAgent);
        assertCode(0, checkout);
        Map<?, ?> data = (Map<?, ?>) checkout.get("gatewaydata");
        assertEquals(service, data.get("service"));
        Map<String, Object> fields = new LinkedHashMap<>();
        // Null fields are dropped rather than posted empty. For a CNY-priced order total_fee is
        // null, so the cashier gets rmb_fee alone.
        data.forEach((name, value) -> {
            if (value != null) {
                fields.put((String) name, value);
            }
        });
        // The form goes to whatever gateway_url the service returned, not to a fixed address.
        return rest.postForEntity((String) checkout.get("gateway_url"), form(fields), String.class);
    }

    /**
     * The order is paid: the service records a payment priced in CNY at its CNY amount over the
     * total_fee that Alipay converted the price (rmbFee) to at 4.65.
     */
    private void assertPaidInCny(Shop shop, TransactionOrder order, String rmbFee) throws InterruptedException {
        // This waits for the status instead of reading it once, so the check holds even if the
        // notice is still being handled.
        await(() -> reload(order).getStatus() == TransactionStatus.success);
        // For rmbFee 23.92 this gives 23.92 / 4.65 = 5.1440…, which rounds half-up to 5.14 NZD.
        BigDecimal totalFee = new BigDecimal(rmbFee).divide(new BigDecimal("4.65"), 2, RoundingMode.HALF_UP);
        Map<String, Object> paid = jdbc.queryForMap("select pay_amountCNY, rate from d_transaction_order where order_id = ?", order.getOrderId());
        // The stored rate must equal pay_amountCNY divided by that NZD fee to six places. With
        // 23.92 CNY it reads 4.653696.
        assertAmount(((BigDecimal) paid.get("pay_amountCNY")).divide(totalFee, 6, RoundingMode.HALF_UP).toPlainString(), paid.get("rate"));
        // With the margin paid by the payer in CNY, the wallet gains the whole NZD order amount.
        assertAmount(order.getAmount().toPlainString(), balanceOf(shop.wallet));
        assertCallback(shop, order, true);
    }

    /**
     * This order is priced in CNY and paid through the desktop and the mobile cashier.
     */
    @Test
    public void anOrderPricedInCnyIsPaidAtTheCashier() throws InterruptedException {
        Shop shop = alipayShop("CNY");
        // 23.45 CNY is 5.04 NZD at 4.65; the payer pays 2% more, 23.92 CNY, which Alipay takes as 5.14 NZD
        String nonce = alipayOrder(shop, "amount", "23.45", "pay_currency", "CNY");
        // Gateway data asked for with no user agent.
        Map<?, ?> data = (Map<?, ?>) get("/v2/gatewaydata/" + nonce, null).get("gatewaydata");
        assertEquals("23.92", data.get("rmb_fee"));
        // A CNY-priced trade sends rmb_fee, so Alipay works out total_fee itself.
        assertNull(data.get("total_fee"));
        ResponseEntity<String> paid = payAtCashier(nonce, null, "create_forex_trade");
        assertTrue(paid.getBody(), paid.getBody().contains("paid"));
        // The cashier reports in this header the status it got back when it sent the notice to the
        // service.
        assertEquals("200", paid.getHeaders().getFirst("X-Notification-Status"));
        TransactionOrder order = orders.getOrderByNonce(nonce);
        // 23.45 / 4.65 = 5.043…, which rounds to 5.04 NZD.
        assertAmount("5.04", order.getAmount());
        assertPaidInCny(shop, order, "23.92");

        // a mobile browser's order goes to the cashier as create_forex_trade_wap and is paid the same way
        String mobile = alipayOrder(shop, "amount", "46.50", "pay_currency", "CNY");
        assertEquals("200", payAtCashier(mobile, ALIPAY_BROWSER, "create_forex_trade_wap").getHeaders().getFirst("X-Notification-Status"));
        // This is read once with no wait, so the status must already be success when the cashier's
        // response returns.
        assertEquals(TransactionStatus.success, orders.getOrderByNonce(mobile).getStatus());
    }

    /**
     * This shop is priced in NZD, so the merchant bears the margin and the QR trade shows the
     * plain 10.00 NZD.
     */
    @Test
    public void aQrTradeIsPaidInThePayersAlipayApp() throws Exception {
        Shop shop = alipayShop("NZD");
        // host_type 1 asks for merchant-hosted gateway data, which carries a QR code URL.
        String nonce = alipayOrder(shop, "host_type", "1");
        Map<?, ?> hosted = get("/v2/merchanthosted/gatewaydata/" + nonce, null);
        assertCode(0, hosted);
        String qr = (String) ((Map<?, ?>) hosted.get("data")).get("qr_code_url");
        // the payer scans the code: the app shows the trade; cancelling leaves it to be paid
        String page = rest.getForObject(qr, String.class);
        assertTrue(page, page.contains(": 10.00 NZD"));
        assertTrue(browse(link(page, "cancel"), null).getBody().contains("cancelled"));
        TransactionOrder order = orders.getOrderByNonce(nonce);
        // Cancelling in the app must leave the order open, which allows the second scan below to
        // pay it.
        assertEquals(TransactionStatus.pending, reload(order).getStatus());

        String again = rest.getForObject(qr, String.class);
        ResponseEntity<String> paid = browse(link(again, "pay"), null);
        assertEquals("200", paid.getHeaders().getFirst("X-Notification-Status"));
        assertPaid(shop, order);
        // paid once: the page seen before is refused, and the gateway's order query answers it paid
        assertEquals(409, browse(link(page, "pay"), null).getStatusCodeValue());
        // A freshly fetched page's pay link must also give 409.
        assertEquals(409, browse(link(rest.getForObject(qr, String.class), "pay"), null).getStatusCodeValue());
        // The order query is signed with the credentials of the OFFLINE NZD account, the one the
        // QR trade runs under.
        Map<String, Object> offline = jdbc.queryForMap("select account_no, account_password from s_paycompany_info"
                + " where code = 1 and sub_type = 'OFFLINE' and currency = '1'");
        Map<String, String> query = new LinkedHashMap<>();
        query.put("service", "alipay.acquire.overseas.query");
        query.put("partner", (String) offline.get("account_no"));
        query.put("partner_trans_id", order.getOrderId());
        query.put("sign_type", "MD5");
        // md5Sign is evaluated before the sign entry is added, so the signature covers only the
        // fields above.
        query.put("sign", md5Sign(query, (String) offline.get("account_password")));
        String answer = postForm(stubsUrl + "/alipay/gateway", query);
        assertTrue(answer, answer.contains("<alipay_trans_status>TRADE_FINISHED</alipay_trans_status><trans_amount>10.00</trans_amount>"));

        // a trade priced in CNY is kept in NZD at Alipay's rate, and its notice carries that amount
        Shop cny = alipayShop("CNY");
        String priced = alipayOrder(cny, "amount", "23.45", "pay_currency", "CNY", "host_type", "1");
        String cnyQr = (String) ((Map<?, ?>) get("/v2/merchanthosted/gatewaydata/" + priced, null).get("data")).get("qr_code_url");
        String cnyPage = rest.getForObject(cnyQr, String.class);
        // The app shows the CNY price of 23.92 together with Alipay's NZD conversion of 5.14.
        assertTrue(cnyPage, cnyPage.contains(": 23.92 CNY, total_fee 5.14 NZD"));
        assertEquals("200", browse(link(cnyPage, "pay"), null).getHeaders().getFirst("X-Notification-Status"));
        assertPaidInCny(cny, orders.getOrderByNonce(priced), "23.92");
    }

    @Test
    public void alipayNotificationCompletesThePayment() {
        Shop shop = shop();
        TransactionOrder order = order(shop, "alipay", "100.00");

        // "success" is the plain-text answer the service gives Alipay for a notice it accepted.
        assertEquals("success", postForm("/notify/alipay", alipayNotice(order, "TRADE_FINISHED")));

        assertPaid(shop, order);
    }

    @Test
    public void aTicketOrderPaidAtAlipayIsCreditedLessItsCommission() {
        Shop shop = shop();
        String ticket = "TK" + unique();
        // This ticket has a fixed commission of 1.50 and no rate part.
        jdbc.update("insert into d_tickets (id, commission_type, fixed_fee, fee_rate) values (?, 1, 1.50, 0)", ticket);
        int good = insert("insert into d_virtual_goods (wallet_id, detail_id, category, price, product_name, currency)"
                + " values (?, ?, 3, 40, 'Adult', 'NZD')", shop.wallet, ticket);
        String goodsOrder = "VG" + unique();
        // Two tickets at 40 make up the 80.00 order, so the commission counts twice.
        jdbc.update("insert into d_virtual_goods_order (id, category, status, create_date, items) values (?, 3, 1, UTC_TIMESTAMP(), ?)",
                goodsOrder, "[{\"itemId\":\"" + good + "\",\"quantity\":\"2\"}]");
        // The order's customer order id points at the goods order, and the ticket commission is
        // found through it.
        TransactionOrder order = order(shop, "alipay", "80.00", o -> o.setCustomerOrderId(goodsOrder));
        // An empty TransactionOrderRedis is stored under the nonce before the notice is posted.
        transactionNosql.setTransactionInfo(order.getNonce(), new TransactionOrderRedis());

        assertEquals("success", postForm("/notify/alipay", alipayNotice(order, "TRADE_FINISHED")));

        // 80.00 less the 1.60 margin and the commission of 1.50 on each of the two tickets
        assertEquals(TransactionStatus.success, reload(order).getStatus());
        // 80.00 - 1.60 - 2 × 1.50 = 75.40.
        assertAmount("75.40", balanceOf(shop.wallet));
    }

    @Test
    public void alipayNotificationRules() throws Exception {
        Shop shop = shop();
        TransactionOrder order = order(shop, "alipay", "50.00");

        // a wrong signature is refused and changes nothing
        Map<String, String> forged = alipayNotice(order, "TRADE_FINISHED");
        // total_fee is changed after signing, so the MD5 signature no longer matches the fields.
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
        // TRADE_SUCCESS counts as paid just like TRADE_FINISHED.
        Map<String, String> paid = alipayNotice(second, "TRADE_SUCCESS");
        assertEquals("success", postForm("/notify/alipay", paid));
        // The repeat is held back until notification_flag reads 1, so it arrives after the first
        // notice has been fully handled.
        await(() -> Integer.valueOf(1).equals(jdbc.queryForObject(
                "SELECT notification_flag FROM d_transaction_order WHERE order_id = ?", Integer.class, second.getOrderId())));
        assertEquals("success", postForm("/notify/alipay", paid));
        // Only one credit is made: 10.00 less its 0.20 margin.
        assertAmount("9.80", balanceOf(shop.wallet));

        // a notification signed with Alipay's RSA key is accepted as well
        TransactionOrder third = order(shop, "alipay", "5.00");
        Map<String, String> rsa = alipayNotice(third, "TRADE_FINISHED");
        rsa.remove("sign");
        rsa.put("sign_type", "RSA");
        // The RSA content is every field but sign_type and sign, sorted by key through a TreeMap
        // and joined as key=value pairs with &.
        String content = new java.util.TreeMap<>(rsa).entrySet().stream().filter(e -> !e.getKey().equals("sign_type"))
                .map(e -> e.getKey() + "=" + e.getValue()).collect(java.util.stream.Collectors.joining("&"));
        // The content is signed with SHA1withRSA under the key at alipayKeyPath, and the signature
        // is sent Base64-encoded.
        rsa.put("sign", Base64.getEncoder().encodeToString(rsaSign("SHA1withRSA", gatewayKey(alipayKeyPath), content)));
        assertEquals("success", postForm("/notify/alipay", rsa));
        // The earlier 9.80 plus 5.00 less its 0.10 margin gives 14.70.
        assertAmount("14.70", balanceOf(shop.wallet));
        // the callbacks are taken from the queue in turn: once the third's is in, a repeated one would be too
        assertCallback(shop, third, true);
        assertCallback(shop, second, true);
    }

    /**
     * A paid invoice for a daigou request is held for the organisation's review rather than
     * credited at once.
     */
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
        // The invoice points at the daigou record, and that record is marked paid when the invoice
        // is settled.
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
            // A pending verify status is what holds the money back for review.
            o.setVerifyStatus(VerifyStatus.pending);
        });

        assertEquals("success", postForm("/notify/alipay", alipayNotice(order, "TRADE_FINISHED")));

        // the organisation reviews its invoices: the money waits as unavailable, the margin is charged at once
        assertEquals(TransactionStatus.success, reload(order).getStatus());
        OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(shop.wallet);
        assertAmount("60.00", wallet.getUnavailableAmount());
        // The 1.20 margin (2% of 60.00) is taken from the available amount at once, so it drops
        // below zero.
        assertAmount("-1.20", wallet.getAmount());
        // The invoice moves from status 0 to 2 once it is paid.
        assertEquals(Integer.valueOf(2), invoiceMapper.findOne(invoice.getOrderId()).getStatus());
        // Exactly one task names the invoice id in its parameter.
        assertEquals(Integer.valueOf(1), jdbc.queryForObject("select count(*) from d_tasks where parameter like ?", Integer.class,
                "%" + invoice.getOrderId() + "%"));
        OrgDaigou paid = orgDaigouMapper.findOne(daigou.getId());
        assertEquals("paid", paid.getStatus());
        assertEquals("alipay", paid.getPaymentMethod());
    }

    /**
     * The browser return is sent on to the shop's return URL with the trade's result.
     */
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
        // This return is signed with the same MD5 key as the notices.
        ret.put("sign", md5Sign(ret, alipayKey()));

        // The redirect carries the merchant reference, the method, the status, the currency, the
        // amount and the order id, followed by a signature.
        assertTrue(redirect("/notify/sync/alipay", ret).startsWith("http://shop.example/return?merchant_reference=" + order.getCustomerOrderId()
                + "&payment_method=alipay&status=paid&currency=NZD&amount=20.00&order_id=" + order.getOrderId() + "&signature="));

        ret.put("trade_status", "TRADE_CLOSED");
        // Changing trade_status breaks the earlier signature, so the fields are signed again.
        ret.put("sign", md5Sign(ret, alipayKey()));
        // A closed trade reads as failed.
        assertTrue(redirect("/notify/sync/alipay", ret).contains("&status=failed&"));
    }

    @Test
    public void reconciliationCompletesOrdersPaidAtAlipay() throws InterruptedException {
        // no other reconciliation run holds the lock
        noSqlModule.setValue("QueryAlipay", "unlocked");
        Shop shop = shop();
        TransactionOrder paid = order(shop, "alipay", "30.00");
        TransactionOrder unpaid = order(shop, "alipay", "40.00");
        // the payer pays in the Alipay cashier, and its notification never arrives
        Map<String, String> pay = new LinkedHashMap<>();
        // No notify_url is sent, so the gateway has nowhere to notify, and only reconciliation can
        // find the payment.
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
        // The request goes as a GET, with the query parameters URL-encoded.
        assertTrue(rest.getForObject(cashier.build().encode().toUri(), String.class).contains("paid"));
        // so is an order priced in CNY, whose trade Alipay keeps in NZD
        Shop cny = alipayShop("CNY");
        String nonce = alipayOrder(cny, "amount", "23.45", "pay_currency", "CNY");
        Map<String, String> web = new LinkedHashMap<>();
        ((Map<?, ?>) get("/v2/gatewaydata/" + nonce, null).get("gatewaydata")).forEach((name, value) -> {
            // notify_url is left out here for the same reason as above, so this order stays
            // pending as well.
            if (value != null && !"notify_url".equals(name)) {
                web.put((String) name, (String) value);
            }
        });
        // The field set has changed, so it is signed again.
        web.put("sign", md5Sign(web, alipayKey()));
        assertTrue(postForm(stubsUrl + "/alipay/gateway", web).contains("paid"));
        TransactionOrder paidInCny = orders.getOrderByNonce(nonce);
        assertEquals(TransactionStatus.pending, paidInCny.getStatus());

        // The run is given a window from 0 to 600 seconds and answers with one result map per
        // order it queried.
        List<Map<String, Object>> results = rest.postForObject("/payment/query/alipay", map("begin_seconds", "0", "end_seconds", "600"), List.class);

        // findFirst().get() throws NoSuchElementException when an order is missing from the
        // results, and that fails the test.
        Map<String, Object> found = results.stream().filter(r -> paid.getOrderId().equals(r.get("out_trade_no"))).findFirst().get();
        assertEquals(true, found.get("is_success"));
        assertEquals("It is Credential", found.get("private_key"));
        assertPaid(shop, paid);
        Map<String, Object> foundInCny = results.stream().filter(r -> paidInCny.getOrderId().equals(r.get("out_trade_no"))).findFirst().get();
        // The trade comes back in NZD, converted at Alipay's rate to 5.14, not 23.92.
        assertEquals("5.14", foundInCny.get("total_fee"));
        assertPaidInCny(cny, paidInCny, "23.92");
        Map<String, Object> notFound = results.stream().filter(r -> unpaid.getOrderId().equals(r.get("out_trade_no"))).findFirst().get();
        // An order the gateway never saw is reported as TRADE_NOT_EXIST and stays pending.
        assertEquals("TRADE_NOT_EXIST", notFound.get("error"));
        assertEquals(TransactionStatus.pending, reload(unpaid).getStatus());
        // the run leaves none of the orders it queried locked
        for (Map<String, Object> result : results) {
            // An order's status must no longer read "locked" once the run is over.
            assertNotEquals(result.toString(), "locked", jdbc.queryForObject("select status from d_transaction_order where order_id = ?",
                    String.class, result.get("out_trade_no")));
        }

        // with no window given, the run takes the orders of the last 900 seconds
        List<Map<String, Object>> recent = rest.postForObject("/payment/query/alipay", map(), List.class);
        // An order created moments before this run lies inside that window.
        assertTrue(recent.stream().anyMatch(r -> unpaid.getOrderId().equals(r.get("out_trade_no"))));

        // a second run while one is going on only answers that it is querying
        noSqlModule.setValue("QueryAlipay", "locked");
        // With the flag locked, the run answers with an info of "querying" instead of a list.
        assertEquals("querying", rest.postForObject("/payment/query/alipay", map(), Map.class).get("info"));
        // The flag is set back to unlocked so that later reconciliation runs can go ahead.
        noSqlModule.setValue("QueryAlipay", "unlocked");
    }
}

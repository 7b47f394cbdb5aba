package net.misara.merchant;

import java.math.BigDecimal;
import java.util.Map;

import net.misara.common.domain.TransactionStatus;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.UTCTime;
import net.misara.merchant.repository.TransactionOrderMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Fixtures of the jobs that move money out of and into wallets: paid orders, files, and barcode
 * payments.
 */
public abstract class MoneyJobTestBase extends JobTestBase {

    @Autowired
    protected TransactionOrderMapper orders;

    /** A successful online Alipay payment of amount NZD into the shop's wallet, created days ago. */
    protected TransactionOrder paidOrder(Shop shop, String amount, int daysAgo) {
        TransactionOrder order = new TransactionOrder();
        order.setOrderId("T" + unique());
        order.setNonce("N" + unique());
        order.setCustomerOrderId("C" + unique());
        order.setType("Online");
        order.setPaymentMethod("Alipay");
        order.setCurrency("NZD");
        order.setAmount(new BigDecimal(amount));
        order.setPayAmount(new BigDecimal(amount));
        order.setLeftAmount(new BigDecimal(amount));
        order.setStatus(TransactionStatus.success);
        order.setOrganisationId(shop.orgId);
        order.setUserId(shop.login.userId);
        order.setAccountCode(shop.wallet);
        order.setProductName("Tea");
        order.setCreateDate(UTCTime.daysAgo(UTCTime.getUTCTime(), daysAgo));
        order.setModifyDate(order.getCreateDate());
        orders.insert(order);
        return order;
    }

    /** A GET whose answer is not JSON, e.g. a file. */
    protected ResponseEntity<String> getText(String path, Login login) {
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers(login)), String.class);
    }

    /** A WeChat Pay payment code that no earlier payment of this run used. */
    protected static String payCode() {
        return String.format("13%016d", Long.parseLong(unique()));
    }

    /** Takes a barcode payment of amount into the shop's wallet through the portal; its order id. */
    protected String barcodePay(Shop shop, String amount) {
        Map<?, ?> paid = post("/org/barcode", map("wallet_id", shop.wallet, "amount", amount, "pay_code", payCode()), shop.login);
        assertCode(0, paid);
        return (String) paid.get("orderId");
    }
}

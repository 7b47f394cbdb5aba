package net.misara.merchant;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.misara.common.domain.TransactionStatus;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.UTCTime;
import net.misara.merchant.common.utils.MisaraSign;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.service.IUserDataModule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Fixtures of the jobs that move money out of and into wallets: a merchant with its organisation,
 * wallet and API key, paid orders, signed merchant API requests and barcode payments.
 */
public abstract class MoneyJobTestBase extends JobTestBase {

    @Autowired
    protected TransactionOrderMapper orders;

    @Autowired
    protected IUserDataModule users;

    @Autowired
    protected JdbcTemplate jdbc;

    /** An activated, logged-in merchant, its organisation, first wallet (NZD) and plain API key. */
    protected static class Shop {
        public Login login;
        public int orgId;
        public String wallet;
        public String key;
    }

    protected Shop shop() {
        Shop shop = new Shop();
        shop.login = merchant();
        shop.orgId = users.getOrgUser(shop.login.userId).getOrganisationId();
        Map<?, ?> wallets = get("/org/wallets", shop.login);
        shop.wallet = (String) ((Map<?, ?>) ((List<?>) wallets.get("walletList")).get(0)).get("accountCode");
        shop.key = users.getMerchantAPIKey(shop.login.userId);
        return shop;
    }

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

    /** The fields of a merchant API request with their signature under key. */
    protected static Map<String, Object> signed(String key, Object... keysAndValues) {
        Map<String, Object> request = map(keysAndValues);
        Map<String, String> text = new TreeMap<>();
        request.forEach((name, value) -> text.put(name, String.valueOf(value)));
        request.put("signature", MisaraSign.sign(text, key));
        return request;
    }

    /** A GET whose answer is not JSON, e.g. a file. */
    protected ResponseEntity<String> getText(String path, Login login) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-USER-ID", login.userId);
        headers.set("Authorization", login.jwt);
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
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

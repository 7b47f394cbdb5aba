package net.misara.merchant;

import java.util.Map;

/**
 * Fixtures of the invoice, daigou and express jobs: individual merchants whose invoices can be
 * paid online, and invoices made through the merchant API.
 */
public abstract class InvoiceJobTestBase extends JobTestBase {

    /**
     * An individual merchant's shop (see individualMerchant()). Its invoices can be paid online, so
     * it gets a 2% plan for Alipay invoices.
     */
    protected Shop individualShop() {
        Shop shop = shop(individualMerchant());
        pricingPlan(shop, "ALIPAY", "offline", 0, "CNY", "0.02", false);
        return shop;
    }

    /** An invoice made through the merchant API; more holds extra request fields. */
    protected String apiInvoice(Shop shop, String amount, Object... more) {
        Map<String, Object> request = map("user_id", shop.login.userId, "wallet_id", shop.wallet, "amount", amount);
        request.putAll(map(more));
        Map<?, ?> body = post("/v2/invoice", signed(request, shop.key), null);
        assertCode(0, body);
        return (String) body.get("invoice_id");
    }

    /** The payer pays the invoice from its wallet, as the app does after scanning it. */
    protected Map<?, ?> payFromWallet(Login payer, String invoice, String password) {
        return post("/org/invoice/wallet/towallet", map("invoice_id", invoice, "password", password,
                "paymentMethod", "misara", "func", "scan"), payer);
    }
}

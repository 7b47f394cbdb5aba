/*
 * Covers a merchant's transaction list, detail view and CSV download, built on orders created by
 * paidOrder. The tests check that lists hold only the merchant's own orders and that refundFlag
 * shows which orders may be refunded. They also check the per-currency totals and the CSV columns
 * against the order.
 */
package net.misara.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import net.misara.common.model.TransactionOrder;

import org.junit.Test;
import org.springframework.http.ResponseEntity;

/** A merchant lists, views and downloads its transactions. */
public class TransactionJobsTest extends MoneyJobTestBase {

    /**
     * Unwraps page.result, where the list endpoint puts its rows.
     */
    private static List<?> rows(Map<?, ?> list) {
        return (List<?>) ((Map<?, ?>) list.get("page")).get("result");
    }

    @Test
    public void aMerchantListsAndViewsItsTransactions() {
        Shop shop = shop();
        TransactionOrder order = paidOrder(shop, "12.50", 0);

        Map<?, ?> list = get("/org/transactions", shop.login);
        assertCode(0, list);
        Map<?, ?> row = (Map<?, ?>) rows(list).get(0);
        assertEquals(order.getOrderId(), row.get("orderId"));
        assertEquals(0, row.get("refundFlag"));
        // extraInfo totals the rows by currency: one 12.50 NZD order gives count 1 and totalAmount
        // 12.5.
        Map<?, ?> nzd = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) list.get("page")).get("extraInfo")).get("NZD");
        assertEquals(1, nzd.get("count"));
        assertEquals(12.5, ((Number) nzd.get("totalAmount")).doubleValue(), 0);

        Map<?, ?> detail = get("/org/transactions/" + order.getOrderId(), shop.login);
        assertCode(0, detail);
        assertEquals(order.getCustomerOrderId(), ((Map<?, ?>) ((List<?>) detail.get("relatedOrders")).get(0)).get("reference"));
        // Nothing has been refunded yet, so the full 12.50 is still refundable.
        assertEquals(12.5, ((Number) ((Map<?, ?>) detail.get("order")).get("refundAmount")).doubleValue(), 0);

        // the paying organisation sees the order too, but may not refund it
        Shop payer = shop();
        // Setting pay_org_id lets the second organisation open the order, where it gets refundFlag
        // 4 instead of 0.
        jdbc.update("UPDATE d_transaction_order SET pay_org_id = ? WHERE order_id = ?", payer.orgId, order.getOrderId());
        assertEquals(4, ((Map<?, ?>) get("/org/transactions/" + order.getOrderId(), payer.login).get("order")).get("refundFlag"));
    }

    @Test
    public void listsKeepToTheMerchantAndMarkExpiredRefunds() {
        Shop shop = shop();
        // The order made with 91 is expected second in the list, with refundFlag 3. The other
        // merchant's order must not appear in this list.
        TransactionOrder old = paidOrder(shop, "3.00", 91);
        paidOrder(shop, "4.00", 0);
        Shop other = shop();
        TransactionOrder theirs = paidOrder(other, "5.00", 0);

        List<?> rows = rows(get("/org/transactions?pageSize=5", shop.login));
        assertEquals(2, rows.size());
        assertEquals(3, ((Map<?, ?>) rows.get(1)).get("refundFlag"));
        // Filtering by orderId narrows the list to that one row.
        assertEquals(1, rows(get("/org/transactions?orderId=" + old.getOrderId(), shop.login)).size());

        // Opening another merchant's order answers code 200 rather than 0.
        assertCode(200, get("/org/transactions/" + theirs.getOrderId(), shop.login));
    }

    @Test
    public void aMerchantDownloadsItsTransactionsAsCsv() {
        Shop shop = shop();
        TransactionOrder order = paidOrder(shop, "7.25", 0);
        ResponseEntity<String> file = getText("/org/transactions/download", shop.login);
        assertEquals(200, file.getStatusCodeValue());
        String[] lines = file.getBody().split("\n");
        // The header fixes the column order. The row carries the order id with a leading #, the
        // type and method, an empty quoted reference, the amount and the currency, and further on
        // the quoted customer reference and Tea.
        assertTrue(lines[0].startsWith("create_date,create_time,misara_transaction_id,type,pay_method,reference,amount"));
        assertTrue(lines[1], lines[1].contains(",#" + order.getOrderId() + ",Online,Alipay,\"\",7.25,NZD,"));
        assertTrue(lines[1], lines[1].contains(",\"" + order.getCustomerOrderId() + "\",\"Tea\","));
    }
}

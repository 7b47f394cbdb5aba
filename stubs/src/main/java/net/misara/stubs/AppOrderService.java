/*
 * Stand-in for the app's order service, which delivers the goods bought in the app once their
 * payment is called back (settings app.order.unified.callback and the app.voucher.*.callback paths
 * but epay's, which the merchant service serves itself). It takes the callback worker's form
 * (order_id: the payment, merchant_reference: the goods order, status: paid or failed) and, on the
 * service's database as that order service does, sets a goods order still CREATED in
 * d_virtual_goods_order to SUCCESS with the payment as its txn_id, or to FAILED. It answers
 * "success".
 */
package net.misara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.misara.common.domain.VirtualGoodsOrderStatus;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

class AppOrderService {

    void mount(HttpServer server) {
        server.createContext("/app/order/callback", this::callback);
        server.createContext("/app/voucher/", this::callback);
    }

    private void callback(HttpExchange exchange) throws IOException {
        Map<String, String> form = StubServer.params(StubServer.readBody(exchange));
        if (StubServer.isBlank(form.get("order_id")) || StubServer.isBlank(form.get("merchant_reference"))) {
            StubServer.send(exchange, 400, "text/plain", "order_id and merchant_reference are required");
            return;
        }
        VirtualGoodsOrderStatus status = "paid".equals(form.get("status")) ? VirtualGoodsOrderStatus.SUCCESS : VirtualGoodsOrderStatus.FAILED;
        try (Connection db = StubServer.database();
             PreparedStatement update = StubServer.prepare(db, "UPDATE d_virtual_goods_order SET status = ?, txn_id = ?,"
                     + " modify_date = UTC_TIMESTAMP() WHERE id = ? AND status = ?", status.getCode(), form.get("order_id"),
                     form.get("merchant_reference"), VirtualGoodsOrderStatus.CREATED.getCode())) {
            update.executeUpdate();
        } catch (SQLException e) {
            throw new IOException(e);
        }
        StubServer.send(exchange, 200, "text/plain", "success");
    }
}

/*
 * Stand-in for the callback worker, the program beside the merchant service that takes the queue
 * MISARA (MQSender) from the message broker (MessageBroker, at stubs.broker.port). A message of
 * JMSType TYPE_MERCHANT_CALLBACK (a MerchantCallbackMsg: order id and success flag) makes it read
 * the order from d_transaction_order in the service's database and form-POST the payment result
 * to the order's callback_url: order_id, status (paid or failed), amount, currency,
 * payment_method, pay_time and merchant_reference (the order's customer_order_id). For invoices
 * that URL is the service's own /v2/invoice/notify, which relays the result to the merchant's
 * notify_url. Messages of any other JMSType are kept in an outbox: GET /jms/messages?type=...
 * lists them (type and the fields of the message's object), oldest first.
 */
package net.misara.stubs;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.misara.common.domain.MisaraJmsType;
import net.misara.common.message.MerchantCallbackMsg;

import org.apache.activemq.ActiveMQConnectionFactory;

import java.io.IOException;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

class CallbackWorker {

    private final List<Map<String, Object>> outbox = new CopyOnWriteArrayList<>();

    void mount(HttpServer server, int brokerPort) throws IOException {
        server.createContext("/jms/messages", this::messages);
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + brokerPort);
        factory.setTrustedPackages(Arrays.asList(MerchantCallbackMsg.class.getPackage().getName(), "java.lang"));
        try {
            Connection connection = factory.createConnection();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createConsumer(session.createQueue("MISARA")).setMessageListener(this::take);
            connection.start();
        } catch (JMSException e) {
            throw new IOException("cannot take the queue MISARA", e);
        }
    }

    private void take(Message message) {
        try {
            Object body = ((ObjectMessage) message).getObject();
            if (MisaraJmsType.TYPE_MERCHANT_CALLBACK.name().equals(message.getJMSType())) {
                callback((MerchantCallbackMsg) body);
            } else {
                Map<String, Object> kept = new LinkedHashMap<>();
                kept.put("type", message.getJMSType());
                kept.putAll(StubServer.GSON.<Map<String, Object>>fromJson(StubServer.GSON.toJson(body),
                        new TypeToken<LinkedHashMap<String, Object>>() { }.getType()));
                outbox.add(kept);
            }
        } catch (JMSException | SQLException | IOException e) {
            System.err.println("message of queue MISARA not taken: " + e);
        }
    }

    /** POSTs the order's payment result to its callback_url; an order without one is not called back. */
    private void callback(MerchantCallbackMsg msg) throws SQLException, IOException {
        try (java.sql.Connection db = StubServer.database();
             PreparedStatement select = StubServer.prepare(db, "SELECT callback_url, customer_order_id, amount, currency,"
                     + " payment_method, DATE_FORMAT(modify_date, '%Y-%m-%d %H:%i:%s') AS pay_time FROM d_transaction_order"
                     + " WHERE order_id = ?", msg.getTransactionId())) {
            try (ResultSet order = select.executeQuery()) {
                if (!order.next() || StubServer.isBlank(order.getString("callback_url"))) {
                    return;
                }
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put("order_id", msg.getTransactionId());
                fields.put("status", msg.isSuccess() ? "paid" : "failed");
                fields.put("amount", order.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP).toPlainString());
                fields.put("currency", order.getString("currency"));
                fields.put("payment_method", order.getString("payment_method"));
                fields.put("pay_time", order.getString("pay_time"));
                fields.put("merchant_reference", order.getString("customer_order_id"));
                StubServer.post(order.getString("callback_url"), "application/x-www-form-urlencoded", StubServer.encode(fields));
            }
        }
    }

    private void messages(HttpExchange exchange) throws IOException {
        String type = StubServer.query(exchange).get("type");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> message : outbox) {
            if (StubServer.isEmpty(type) || type.equals(message.get("type"))) {
                list.add(message);
            }
        }
        StubServer.sendJson(exchange, list);
    }
}

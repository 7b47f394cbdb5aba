/*
 * Stand-in for the callback worker, the program beside the merchant service that takes the queue
 * MISARA (MQSender) from the message broker (MessageBroker, at stubs.broker.port). A message of
 * JMSType TYPE_MERCHANT_CALLBACK (a MerchantCallbackMsg: order id and success flag) makes it read
 * the order from d_transaction_order in the service's database and form-POST to the order's
 * callback_url the signed form that the service's AsyncServiceImpl.postToCallBack builds:
 * merchant_reference, status (paid or failed), currency, amount, amountCNY, payment_method (payease
 * as onlineBank), signature, pay_time, amount_cny, rate and order_id, signed with HMAC-SHA256 under
 * the merchant's API key, got as CUserDataModule.getMerchantAPIKey gets it. StaticPay orders get no
 * callback. A 200 reply that passes ResponseCheckUtil.checkTransactionNotifyResponse sets the
 * order's notification_flag. For invoices the callback_url is the service's own
 * /v2/invoice/notify, which relays the result to the merchant's notify_url. Messages of any other
 * JMSType are kept in an outbox: GET /jms/messages?type=... lists them (type and the fields of the
 * message's object), oldest first.
 */
package net.misara.stubs;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.misara.common.domain.MisaraJmsType;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.encrypt.Des3UtilBase;
import net.misara.common.encrypt.Sha256;
import net.misara.common.encrypt.ShuffleKey;
import net.misara.common.message.MerchantCallbackMsg;
import net.misara.common.util.ResponseCheckUtil;

import org.apache.activemq.ActiveMQConnectionFactory;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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
                // the service sends from a thread of its own, which may run before the payment is committed
                for (int tries = 1; !callback((MerchantCallbackMsg) body) && tries < 50; tries++) {
                    Thread.sleep(100);
                }
            } else {
                Map<String, Object> kept = new LinkedHashMap<>();
                kept.put("type", message.getJMSType());
                kept.putAll(StubServer.GSON.<Map<String, Object>>fromJson(StubServer.GSON.toJson(body),
                        new TypeToken<LinkedHashMap<String, Object>>() { }.getType()));
                outbox.add(kept);
            }
        } catch (JMSException | SQLException | InterruptedException e) {
            System.err.println("message of queue MISARA not taken: " + e);
        }
    }

    /**
     * POSTs the order's signed payment result to its callback_url and sets its notification_flag
     * once the merchant's reply passes the service's check; an order without a callback_url, and a
     * StaticPay order, is not called back. False while the order is not to be found.
     */
    private boolean callback(MerchantCallbackMsg msg) throws SQLException {
        try (java.sql.Connection db = StubServer.database();
             PreparedStatement select = StubServer.prepare(db, "SELECT o.callback_url, o.customer_order_id, o.amount,"
                     + " o.amountCNY, o.pay_amount, o.pay_amountCNY, o.currency, o.payment_method, o.type,"
                     + " DATE_FORMAT(o.modify_date, '%Y-%m-%d %H:%i:%s') AS pay_time, u.secret_key, u.salt, u.activate, u.disabled"
                     + " FROM d_transaction_order o LEFT JOIN d_users u ON u.code = o.user_id WHERE o.order_id = ?", msg.getTransactionId());
             ResultSet order = select.executeQuery()) {
            if (!order.next()) {
                return false;
            }
            if (StubServer.isBlank(order.getString("callback_url"))
                    || TransactionTypeEnum.StaticPay.getDesc().equalsIgnoreCase(order.getString("type"))) {
                return true;
            }
            String status = msg.isSuccess() ? "paid" : "failed";
            String amount = twoPlaces(order.getBigDecimal("amount"));
            String amountCNY = twoPlaces(order.getBigDecimal("amountCNY"));
            String payType = "payease".equals(order.getString("payment_method")) ? "onlineBank" : order.getString("payment_method");
            BigDecimal payAmountCNY = order.getBigDecimal("pay_amountCNY");
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("merchant_reference", order.getString("customer_order_id"));
            fields.put("status", status);
            fields.put("currency", order.getString("currency"));
            fields.put("amount", amount);
            fields.put("amountCNY", amountCNY);
            fields.put("payment_method", payType);
            fields.put("signature", Sha256.hmacDigest(order.getString("customer_order_id") + payType + status
                    + order.getString("currency") + amount, merchantApiKey(db, order), "HmacSHA256"));
            fields.put("pay_time", order.getString("pay_time"));
            fields.put("amount_cny", amountCNY);
            fields.put("rate", payAmountCNY == null ? ""
                    : payAmountCNY.divide(order.getBigDecimal("pay_amount"), 6, RoundingMode.HALF_UP).toString());
            fields.put("order_id", msg.getTransactionId());
            String reply = StubServer.postForReply(order.getString("callback_url"), "application/x-www-form-urlencoded",
                    StubServer.encode(fields));
            if (ResponseCheckUtil.checkTransactionNotifyResponse(reply)) {
                try (PreparedStatement update = StubServer.prepare(db,
                        "UPDATE d_transaction_order SET notification_flag = true WHERE order_id = ?", msg.getTransactionId())) {
                    update.executeUpdate();
                }
            }
        } catch (IOException e) {
            System.err.println("callback of " + msg.getTransactionId() + " not sent: " + e);
        }
        return true;
    }

    private static String twoPlaces(BigDecimal value) {
        return value == null ? "" : value.setScale(2, RoundingMode.HALF_UP).toString();
    }

    /**
     * The merchant's API key, as the service's CUserDataModule.getMerchantAPIKey gives it: the
     * user's secret key, 3DES-decrypted under the s_keypair key, less the user's salt; none for a
     * user that is not active or is disabled.
     */
    private static String merchantApiKey(java.sql.Connection db, ResultSet user) throws SQLException {
        if (user.getString("secret_key") == null || !user.getBoolean("activate") || user.getBoolean("disabled")) {
            return null;
        }
        Des3UtilBase des3 = new Des3UtilBase() {
            @Override
            public String getEnkeyById(Integer id) {
                try (PreparedStatement select = StubServer.prepare(db, "SELECT enkey FROM s_keypair WHERE id = ?", id);
                     ResultSet key = select.executeQuery()) {
                    return key.next() ? key.getString(1) : null;
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        byte[] decrypted = des3.decryptMode(Base64.getDecoder().decode(user.getString("secret_key")));
        return ShuffleKey.delSalt(new String(decrypted), user.getString("salt"));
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

/*
 * Stand-in program for the outside servers that the merchant service calls. It starts one HTTP
 * server on this machine (port 18090, or the first argument) and mounts each stand-in on its own
 * path prefix; the service's settings point at these paths. The SMTP stand-in and the message
 * broker listen on ports of their own (stubs.smtp.port, stubs.broker.port).
 */
package net.misara.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.misara.common.domain.PaymentType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

public class StubServer {

    static final Gson GSON = new Gson();

    static final String JSON = "application/json; charset=utf-8";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        start(port);
        System.out.println("stubs listening on 127.0.0.1:" + port);
    }

    /** Starts every stand-in on port; the merchant service's tests start them in-process this way. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        new EventService().mount(server);
        new SmsGateway().mount(server);
        new MandrillMail().mount(server);
        new PaymentServiceStub().mount(server);
        new ObjectStorage().mount(server);
        new CfgFx().mount(server);
        new CfgToken().mount(server);
        new ApnsRelay().mount(server);
        new Parasite().mount(server);
        new PoliGateway().mount(server);
        new CouponService().mount(server);
        new OpenWeather().mount(server);
        new AlipayGateway().mount(server);
        new WechatPay().mount(server);
        new WechatOAuth().mount(server);
        new SmtpMail().mount(server, smtpPort(port));
        new CourierTracking().mount(server);
        new MerchantSite().mount(server);
        new Epay().mount(server);
        new AppOrderService().mount(server);
        new PayeaseGateway().mount(server);
        new UnionpayGateway().mount(server);
        int brokerPort = Integer.getInteger("stubs.broker.port", 61616);
        new MessageBroker().start(brokerPort);
        new CallbackWorker().mount(server, brokerPort);
        server.start();
        return server;
    }

    /**
     * The SMTP stand-in's port: the setting stubs.smtp.port, else the HTTP port + 1000. It is
     * published as stubs.smtp.port, so a service started in the same JVM sends its mail there.
     */
    private static int smtpPort(int port) {
        int smtpPort = Integer.getInteger("stubs.smtp.port", port + 1000);
        System.setProperty("stubs.smtp.port", String.valueOf(smtpPort));
        return smtpPort;
    }

    /**
     * A connection to the merchant service's database, for the stand-ins of servers that share it;
     * the settings spring.datasource.url, .username and .password, as the service's, else its defaults.
     */
    static Connection database() throws SQLException {
        return DriverManager.getConnection(System.getProperty("spring.datasource.url",
                        "jdbc:mysql://127.0.0.1:3306/misara20?useSSL=false&useUnicode=true&characterEncoding=utf8"),
                System.getProperty("spring.datasource.username", "root"), System.getProperty("spring.datasource.password", ""));
    }

    /**
     * A file of the project's local gateway keys: in the directory of the setting stubs.keys.dir,
     * else gateway-keys from the working directory (the repository root, as start.sh and the tests run).
     */
    static Path keyFile(String name) {
        return Paths.get(System.getProperty("stubs.keys.dir", "gateway-keys"), name);
    }

    /** The SQL prepared on db with the values bound to its parameters, in order. */
    static PreparedStatement prepare(Connection db, String sql, Object... values) throws SQLException {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    /**
     * The gateway's rate of currency to CNY that the service keeps in d_fx_rate: fx_rate_name currency + "CNY",
     * source_type the gateway's name, sub_type that of the gateway's s_paycompany_info row p where the condition
     * on p holds with its parameter bound to value; null where there is no such rate.
     */
    static BigDecimal cnyRate(PaymentType gateway, String condition, Object value, String currency) throws SQLException {
        try (Connection db = database();
             PreparedStatement select = prepare(db, "select r.rate from s_paycompany_info p join d_fx_rate r"
                     + " on lower(r.sub_type) = lower(p.sub_type) and r.source_type = ? and r.fx_rate_name = ?"
                     + " where p.code = ? and " + condition + " order by r.id limit 1", gateway.name(), currency + "CNY",
                     gateway.getCode(), value);
             ResultSet row = select.executeQuery()) {
            return row.next() ? row.getBigDecimal(1) : null;
        }
    }

    static String readBody(HttpExchange exchange) throws IOException {
        return new String(readBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
    }

    /** All of the stream, which is closed. */
    static byte[] readBytes(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = input.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The name=value pairs of a query string or form body, decoded; null or "" gives an empty map. */
    static Map<String, String> params(String encoded) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    /** The fields that have a value as a query string or form body: name=value, URL-encoded, joined with '&'. */
    static String encode(Map<String, String> fields) throws IOException {
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() != null) {
                encoded.append(encoded.length() > 0 ? "&" : "").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
        }
        return encoded.toString();
    }

    /** The query parameters of the request, decoded. */
    static Map<String, String> query(HttpExchange exchange) throws IOException {
        return params(exchange.getRequestURI().getRawQuery());
    }

    /** The query parameters of the request, then those of a form body, which win on a clash. */
    static Map<String, String> requestParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        params.putAll(params(readBody(exchange)));
        return params;
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The fields but the excluded ones and those without a value, sorted by name, as name=value joined with '&'. */
    static String signContent(Map<String, String> fields, String... excluded) {
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
            if (!Arrays.asList(excluded).contains(field.getKey()) && !isEmpty(field.getValue())) {
                content.append(content.length() > 0 ? "&" : "").append(field.getKey()).append('=').append(field.getValue());
            }
        }
        return content.toString();
    }

    /** Lower-case hex MD5 of the text in UTF-8. */
    static String md5(String text) {
        return md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5Hex(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** http://host:port of the request, as the caller reached this server. */
    static String baseUrl(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An order that a payer brings to a hosted checkout: its form, finished once by the payer's choice. */
    static class CheckoutOrder {
        Map<String, String> form;
        boolean finished;
    }

    /**
     * Keeps the order under a new token and shows the hosted checkout's page: the order to pay
     * (text), with the links to pay or cancel it at confirmPath?token=.
     */
    static <T extends CheckoutOrder> void sendCheckoutPage(HttpExchange exchange, Map<String, T> orders, T order,
            String gateway, String text, String confirmPath) throws IOException {
        String token = UUID.randomUUID().toString().replace("-", "");
        orders.put(token, order);
        String shown = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>" + gateway + "</h1><p>" + shown + "</p>"
                + "<p><a id=\"pay\" href=\"" + confirmPath + "?token=" + token + "&amp;result=pay\">Pay</a> "
                + "<a id=\"cancel\" href=\"" + confirmPath + "?token=" + token + "&amp;result=cancel\">Cancel</a></p>"
                + "</body></html>");
    }

    /**
     * The order of the confirm link's token (query parameter token), which the payer's choice
     * finishes now; null, answered 404 or 409, when the token is unknown or its order finished before.
     */
    static <T extends CheckoutOrder> T finishCheckout(HttpExchange exchange, Map<String, T> orders, String token)
            throws IOException {
        T order = orders.get(token == null ? "" : token);
        if (order == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "unknown token");
            return null;
        }
        synchronized (order) {
            if (order.finished) {
                send(exchange, 409, "text/plain; charset=utf-8", "the order is finished");
                return null;
            }
            order.finished = true;
        }
        return order;
    }

    static void sendJson(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, JSON, GSON.toJson(body));
    }

    /** Sends the caller on to location (302). */
    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** POSTs a body of the content type to url and returns the HTTP status, or -1 when the call fails. */
    static int post(String url, String contentType, String body) {
        try {
            HttpURLConnection conn = postConnection(url, contentType, body);
            int status = conn.getResponseCode();
            conn.disconnect();
            return status;
        } catch (IOException e) {
            System.err.println("POST " + url + " failed: " + e);
            return -1;
        }
    }

    /** POSTs a body of the content type to url and returns the reply's body when it is a 200, else null. */
    static String postForReply(String url, String contentType, String body) {
        try {
            HttpURLConnection conn = postConnection(url, contentType, body);
            return conn.getResponseCode() == 200 ? new String(readBytes(conn.getInputStream()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            System.err.println("POST " + url + " failed: " + e);
            return null;
        }
    }

    private static HttpURLConnection postConnection(String url, String contentType, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return conn;
    }
}

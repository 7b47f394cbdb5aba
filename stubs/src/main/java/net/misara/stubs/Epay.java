/*
 * Stand-in for Epay, the voucher host that sells the digital codes of the app's goods (settings
 * epay.url, epay.username, epay.password, epay.terminal-id). POST /epay takes the XML REQUEST that
 * the service's EPayServiceImpl builds. TYPE="SALE" sells the product PRODUCTID under the
 * transaction TXID and answers a RESPONSE with RESULT 0, its own HOSTTXID and fresh PINCREDENTIALS
 * (PIN, SERIAL, VALIDTO a year on); TYPE="CANCEL" cancels the sale named by TXREF and answers
 * RESULT 0. A request whose USERNAME, PASSWORD or TERMINALID are not those of the settings (system
 * properties, else the service's own values), a product that it does not sell, or a cancel of a
 * sale that it has not made gets a non-zero RESULT.
 */
package net.misara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

class Epay {

    static final String OK = "0";
    static final String LOGIN_FAILED = "1";
    static final String UNKNOWN_PRODUCT = "2";
    static final String UNKNOWN_TRANSACTION = "3";

    /** The products it sells: the top-ups of its catalogue. */
    private static final List<String> PRODUCTS = Arrays.asList("P10", "P20", "P50");

    /** The host transaction id of each sale that stands, by the seller's TXID. */
    private final Map<String, String> sales = new ConcurrentHashMap<>();

    private final AtomicLong hostTxId = new AtomicLong(System.currentTimeMillis());

    void mount(HttpServer server) {
        server.createContext("/epay", this::request);
    }

    private void request(HttpExchange exchange) throws IOException {
        Element request;
        try {
            request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(StubServer.readBytes(exchange.getRequestBody()))).getDocumentElement();
        } catch (Exception e) {
            StubServer.send(exchange, 400, "text/plain", "not an XML request: " + e.getMessage());
            return;
        }
        String txId = text(request, "TXID");
        String response;
        if (!System.getProperty("epay.username", "local").equals(text(request, "USERNAME"))
                || !System.getProperty("epay.password", "local").equals(text(request, "PASSWORD"))
                || !System.getProperty("epay.terminal-id", "T0001").equals(text(request, "TERMINALID"))) {
            response = result(LOGIN_FAILED);
        } else if ("SALE".equals(request.getAttribute("TYPE"))) {
            if (!PRODUCTS.contains(text(request, "PRODUCTID")) || txId.isEmpty()) {
                response = result(UNKNOWN_PRODUCT);
            } else {
                String host = String.valueOf(hostTxId.incrementAndGet());
                sales.put(txId, host);
                ThreadLocalRandom random = ThreadLocalRandom.current();
                response = "<RESPONSE TYPE=\"SALE\"><RESULT>" + OK + "</RESULT><HOSTTXID>" + host + "</HOSTTXID>"
                        + "<PINCREDENTIALS><PIN>" + String.format("%08d%08d", random.nextInt(100000000), random.nextInt(100000000))
                        + "</PIN><SERIAL>S" + host + "</SERIAL><VALIDTO>" + LocalDate.now().plusYears(1)
                        + "</VALIDTO></PINCREDENTIALS></RESPONSE>";
            }
        } else if ("CANCEL".equals(request.getAttribute("TYPE"))) {
            response = sales.remove(text(request, "TXREF")) != null ? result(OK) : result(UNKNOWN_TRANSACTION);
        } else {
            StubServer.send(exchange, 400, "text/plain", "unknown request type");
            return;
        }
        StubServer.send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + response);
    }

    private static String result(String code) {
        return "<RESPONSE><RESULT>" + code + "</RESULT></RESPONSE>";
    }

    /** The text of the request's first element of that name, "" where there is none. */
    private static String text(Element request, String name) {
        return request.getElementsByTagName(name).getLength() == 0 ? ""
                : request.getElementsByTagName(name).item(0).getTextContent().trim();
    }
}

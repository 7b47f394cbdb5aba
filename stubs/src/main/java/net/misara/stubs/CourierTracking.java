/*
 * Stand-in for the courier's parcel-tracking API that the merchant service queries for GET
 * /v2/express (setting express.query.url = ${stubs.url}/express/query). It keeps parcels by
 * number, each with its express type and tracking events. The courier side records a scan with
 * POST /express/parcels {"no", "type", "time", "context"} (a new number starts a parcel). GET
 * /express/query?no=...&type=... answers {"code": 100, "error": "", "data": [events, oldest
 * first]} for a known parcel of that type, and a code other than 100 with the reason otherwise.
 */
package net.misara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class CourierTracking {

    static final int FOUND = 100;
    static final int BAD_REQUEST = 400;
    static final int NOT_FOUND = 404;

    static class Scan {
        String no;
        String type;
        String time;
        String context;
    }

    static class Parcel {
        String type;
        final List<Map<String, String>> events = new ArrayList<>();
    }

    private final Map<String, Parcel> parcels = new ConcurrentHashMap<>();

    void mount(HttpServer server) {
        server.createContext("/express/parcels", this::scan);
        server.createContext("/express/query", this::query);
    }

    private void scan(HttpExchange exchange) throws IOException {
        Scan scan = StubServer.GSON.fromJson(StubServer.readBody(exchange), Scan.class);
        if (scan == null || StubServer.isBlank(scan.no) || StubServer.isBlank(scan.type) || StubServer.isBlank(scan.time) || StubServer.isBlank(scan.context)) {
            StubServer.send(exchange, 400, "text/plain", "no, type, time and context are required");
            return;
        }
        Parcel parcel = parcels.computeIfAbsent(scan.no, n -> new Parcel());
        synchronized (parcel) {
            if (parcel.type != null && !parcel.type.equals(scan.type)) {
                StubServer.send(exchange, 409, "text/plain", "parcel " + scan.no + " is of type " + parcel.type);
                return;
            }
            parcel.type = scan.type;
            Map<String, String> event = new LinkedHashMap<>();
            event.put("time", scan.time);
            event.put("context", scan.context);
            parcel.events.add(event);
        }
        StubServer.sendJson(exchange, "recorded");
    }

    private void query(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.query(exchange);
        String no = params.get("no");
        String type = params.get("type");
        Map<String, Object> answer = new LinkedHashMap<>();
        Parcel parcel = StubServer.isBlank(no) ? null : parcels.get(no);
        if (StubServer.isBlank(no) || StubServer.isBlank(type)) {
            answer.put("code", BAD_REQUEST);
            answer.put("error", "no and type are required");
        } else if (parcel == null || !type.equals(parcel.type)) {
            answer.put("code", NOT_FOUND);
            answer.put("error", "no " + type + " parcel " + no);
        } else {
            answer.put("code", FOUND);
            answer.put("error", "");
            synchronized (parcel) {
                answer.put("data", new ArrayList<>(parcel.events));
            }
        }
        StubServer.sendJson(exchange, answer);
    }
}

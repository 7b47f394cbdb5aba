/*
 * Stand-in for the event service that the merchant service registers callbacks with and
 * publishes events to (settings event.addUrl, event.delUrl, event.listUrl, event.doUrl). It keeps
 * the registered callbacks in memory and, on "do", POSTs the event to each callback registered
 * for its event type, as the real service would.
 */
package net.misara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.misara.common.domain.ResCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

class EventService {

    /** The JSON body of every call and of each delivery to a callback. */
    static class EventData {
        Integer eventType;
        String name;
        String callBackUrl;
        String data;
        boolean oneOff;
    }

    private final List<EventData> callbacks = new CopyOnWriteArrayList<>();

    void mount(HttpServer server) {
        server.createContext("/event/add", exchange -> handle(exchange, this::add));
        server.createContext("/event/delete", exchange -> handle(exchange, this::delete));
        server.createContext("/event/list", exchange -> handle(exchange, this::list));
        server.createContext("/event/do", exchange -> handle(exchange, this::doEvent));
    }

    private interface Operation {
        Object apply(EventData event);
    }

    private void handle(HttpExchange exchange, Operation operation) throws IOException {
        EventData event = StubServer.GSON.fromJson(StubServer.readBody(exchange), EventData.class);
        if (event == null || event.eventType == null) {
            StubServer.send(exchange, 400, "text/plain", "eventType is required");
            return;
        }
        StubServer.sendJson(exchange, operation.apply(event));
    }

    private Object add(EventData event) {
        delete(event);
        callbacks.add(event);
        return result("registered", 1);
    }

    private Object delete(EventData event) {
        int before = callbacks.size();
        callbacks.removeIf(c -> c.eventType.equals(event.eventType) && Objects.equals(c.name, event.name));
        return result("removed", before - callbacks.size());
    }

    private Object list(EventData event) {
        return callbacksFor(event.eventType);
    }

    private Object doEvent(EventData event) {
        int delivered = 0;
        for (EventData c : callbacksFor(event.eventType)) {
            EventData delivery = new EventData();
            delivery.eventType = event.eventType;
            delivery.name = c.name;
            delivery.data = event.data;
            // A delivery counts only on a 2xx answer, and a one-off callback is removed after this
            // single attempt even when the POST failed.
            if (StubServer.post(c.callBackUrl, StubServer.JSON, StubServer.GSON.toJson(delivery)) / 100 == 2) {
                delivered++;
            }
            if (c.oneOff) {
                callbacks.remove(c);
            }
        }
        return result("delivered", delivered);
    }

    private List<EventData> callbacksFor(Integer eventType) {
        List<EventData> found = new ArrayList<>();
        for (EventData c : callbacks) {
            if (c.eventType.equals(eventType)) {
                found.add(c);
            }
        }
        return found;
    }

    private static Map<String, Object> result(String key, int count) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", ResCode.SUCCESS.getCode());
        result.put(key, count);
        return result;
    }
}

package net.misara.common.util;

import com.google.gson.Gson;

import java.io.IOException;

import lombok.Data;

import net.misara.common.domain.MisaraEventType;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Client of the event service. Every operation (register a callback, remove it, publish an
 * event) is a JSON POST of one EventData to the endpoint the caller passes in. The event service
 * later POSTs an EventData carrying the published data to each callback URL registered for that
 * event type.
 */
@Component
public class EventRegisterUtil {

    private static final Logger logger = LoggerFactory.getLogger(EventRegisterUtil.class);

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient();

    private final Gson gson = new Gson();

    /**
     * POSTs {eventType, name, callBackUrl, data, oneOff} to url; null values are left out of the
     * JSON. eventType is sent as the MisaraEventType id, e.g. 1002 for PREPAID_ORDER. Returns the
     * response body, or null when the call fails or the service answers outside 2xx; a failure
     * is logged and not thrown, so a caller's own work goes on when the event service is down.
     */
    public String callEvenUrl(MisaraEventType eventType, String selfName, String callBackURL, String data,
                              String url, boolean oneOff) {
        EventData eventData = new EventData();
        eventData.setEventType(eventType == null ? null : eventType.getID());
        eventData.setName(selfName);
        eventData.setCallBackUrl(callBackURL);
        eventData.setData(data);
        eventData.setOneOff(oneOff);
        String json = gson.toJson(eventData);

        try {
            Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
            try (Response response = client.newCall(request).execute()) {
                ResponseBody body = response.body();
                String text = body == null ? "" : body.string();
                if (!response.isSuccessful()) {
                    logger.error("event service {} answered HTTP {} for event {}: {}", url, response.code(),
                            eventType, text);
                    return null;
                }
                return text;
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: url is null or not an http(s) URL
            logger.error("event service call to {} failed for event {}: {}", url, eventType, e.getMessage());
            return null;
        }
    }

    /**
     * The JSON body sent to the event service, and the body it POSTs to a registered callback,
     * where data holds the published text (a JSON document for the callers here).
     */
    @Data
    public static class EventData {

        /** MisaraEventType id */
        private Integer eventType;

        /** subscriber name, set when registering or removing a callback */
        private String name;

        /** callback URL, set when registering */
        private String callBackUrl;

        /** published content, set when doing an event */
        private String data;

        private boolean oneOff;
    }
}

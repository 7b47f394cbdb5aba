package net.misara.common.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Plain blocking HTTP calls that return the response body as text. A network failure, or a reply
 * with a status outside 2xx, throws IOException whose message carries the status, host, path and
 * body.
 */
public class HttpService {

    private static final MediaType XML = MediaType.parse("application/xml; charset=utf-8");

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * GETs url with each entry of params added as a URL-encoded query parameter after any the
     * url already has. params may be null.
     */
    public static String get(String url, Map<String, String> params) throws IOException {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new IOException("invalid url: " + url);
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request request = new Request.Builder().url(urlBuilder.build()).get().build();
        return execute(request);
    }

    /**
     * POSTs xml as an application/xml UTF-8 body.
     */
    public static String xmlPost(String url, String xml) throws IOException {
        Request request = new Request.Builder().url(url).post(RequestBody.create(XML, xml)).build();
        return execute(request);
    }

    /**
     * PUTs body serialized to JSON with Gson as an application/json UTF-8 body.
     */
    public static String simplePutJson(String url, Object body) throws IOException {
        Request request = new Request.Builder().url(url).put(RequestBody.create(JSON, GSON.toJson(body))).build();
        return execute(request);
    }

    private static String execute(Request request) throws IOException {
        try (Response response = CLIENT.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            String text = responseBody == null ? "" : responseBody.string();
            if (!response.isSuccessful()) {
                // the query string is left out of the message, as it may carry keys
                throw new IOException("HTTP " + response.code() + " from " + request.method() + " "
                        + request.url().host() + request.url().encodedPath() + ": " + text);
            }
            return text;
        }
    }
}

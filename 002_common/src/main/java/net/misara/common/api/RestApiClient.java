package net.misara.common.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.UnaryOperator;

import net.misara.common.domain.RestApiMethod;
import net.misara.common.exception.MisaraException;
import net.misara.common.exception.RestClientException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Base class of rest api clients, it's responsibilities
 * 1. load&keep end-point info
 * 2. provide a asynchronous/synchronous method to call service endpoints
 * 3. custom-able authentication
 * 4. use gson to bind input&output params
 * 5. provide different ways to call the api sync/async, use future to blocking or other way to get result when it's done
 *
 */
public class RestApiClient {

    private final OkHttpClient okClient = new OkHttpClient();
    private String apiRoot;

    /**
     * Optional hook applied to every request builder before the HTTP method is set, e.g. to add
     * auth headers; null leaves the builder unchanged.
     */
    protected UnaryOperator<Request.Builder> setRequestBuilder = null;
    /**
     * Optional hook that rewrites the JSON body as a map before PUT or POST; null sends the
     * serialized input unchanged.
     */
    protected UnaryOperator<Map<String, Object>> setRequestBody = null;

    Gson gson = new Gson();

    public RestApiClient(String apiRoot) throws Exception {
        this.apiRoot = apiRoot;
    }

    public RestApiClient(String apiRoot, UnaryOperator<Request.Builder> setRequestBuilder, UnaryOperator<Map<String, Object>> setRequestBody) throws Exception {
        this.apiRoot = apiRoot;
        this.setRequestBuilder = setRequestBuilder;
        this.setRequestBody = setRequestBody;
    }

    /**
     * Serializes the input to JSON, or "{}" when it is null, then lets setRequestBody edit the
     * result.
     */
    private <S> RequestBody requestBody(S inputParams) {
        String json;
        if (inputParams != null)
            json = new Gson().toJson(inputParams, inputParams.getClass());
        else
            json = "{}";

        if (setRequestBody != null) {
            // The body passes through a map so the hook can add or replace top-level fields. Gson
            // reads numbers in such a map as Double, so 5 is sent as 5.0.
            Type mapType = new TypeToken<Map<String, Object>>() {
            }.getType();
            Map<String, Object> body = gson.fromJson(json, mapType);
            body = setRequestBody.apply(body);
            json = new Gson().toJson(body, mapType);
        }

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        return RequestBody.create(JSON, json);
    }

    /**
     * Blocks for at most timeout milliseconds and rethrows the cause of a failed call.
     */
    public <T, S> T execSync(String path, RestApiMethod method, S inputParams, Class<T> classOfT, int timeout) throws IOException, InterruptedException, MisaraException, TimeoutException {

        try {
            CompletableFuture<T> cfut = this.execAsync(path, method, inputParams, classOfT);
            return cfut.get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException ee) {
            // take out the misara exception so that it can propagate
            Throwable cause = ee.getCause();
            if (cause instanceof MisaraException)
                throw (MisaraException) cause;
            if (cause instanceof IOException)
                throw (IOException) cause;
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            throw new IOException(cause);
        }
    }

    /**
     * to be able to handle gets exception and make sure it gets called, we have to returns a CompletableFuture
     * so that the excpetion can directly happen inside callback as well as in get of the future
     */
    public <T, S> CompletableFuture<T> execAsync(String path, RestApiMethod method, S inputParams, Class<T> classOfT) throws IOException, ExecutionException, MisaraException {

        final CompletableFuture<T> completableFuture = new CompletableFuture<T>();

        // The path is appended to apiRoot verbatim, so it must be non-empty and begin with "/".
        if (path.length() == 0 || !path.startsWith("/"))
            throw new MisaraException("Path must start with /");

        String url = this.apiRoot + path;

        Request.Builder rb = new Request.Builder().url(url);
        // The hook runs before the method is chosen, so it cannot change the body.
        if (setRequestBuilder != null)
            rb = setRequestBuilder.apply(rb);

        // GET sends no body; inputParams is only used for PUT and POST.
        switch (method) {
            case GET:
                rb = rb.get();
                break;
            case PUT:
                rb = rb.put(requestBody(inputParams));
                break;
            case POST:
                rb = rb.post(requestBody(inputParams));
                break;
        }

        Request r = rb.build();
        okClient.newCall(r).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure fails the future with the IOException as its cause.
                completableFuture.completeExceptionally(e);
            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    int statusCode = response.code();
                    switch (statusCode) {
                        case 200:
                            String responseString = response.body().string();

                            //if result is an list, wrap it into a map
                            T res;
                            if (classOfT.equals(String.class))
                                //no parsing needed for string response
                                res = (T) responseString;
                            else {
                                // A top-level JSON array is wrapped as {"array": [...]}, so
                                // classOfT needs a field named array, as SendTemplateOut has.
                                if (responseString.startsWith("[")) {
                                    Type listType = new TypeToken<List<Map<String, Object>>>() {
                                    }.getType();
                                    List<Map<String, Object>> arrayToBeWrapped = gson.fromJson(responseString, listType);
                                    Map<String, Object> array = new HashMap<>();
                                    array.put("array", arrayToBeWrapped);
                                    responseString = gson.toJson(array);
                                }
                                res = new Gson().fromJson(responseString, classOfT);
                            }
                            completableFuture.complete(res);
                            break;
                        default:
                            // Any status other than 200, including other 2xx codes, fails the
                            // future.
                            throw new RestClientException(statusCode, response.message());
                    }
                } catch (Exception ex) {
                    completableFuture.completeExceptionally(ex);
                } finally {
                    // The body is closed on every path so the connection is released.
                    if (response.body() != null)
                        response.body().close();
                }
            }

        });

        return completableFuture;
    }
}

/*
 * Sends authenticated JSON requests to a remote service whose base URL and credentials come from
 * configuration. Each public call first posts the username and password to the token endpoint. It
 * then sends its own request with that token as a Bearer header and returns the response body as
 * text. No token is kept between calls, so every request makes two round trips, each on a newly
 * built OkHttpClient.
 */
package net.misara.merchant.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.vavr.collection.HashMap;
import io.vavr.control.Option;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ParasiteService {
  private static final Logger log = LoggerFactory.getLogger(ParasiteService.class);
  /**
   * Credentials and base URL come from the parasite properties; the base URL is joined to paths by
   * plain concatenation.
   */
  @Value("${parasite.username}")
  private String paraUserName;
  @Value("${parasite.password}")
  private String paraPassword;
  @Value("${parasite.urls}")
  private String paraUrl;

  /**
   * Posts the credentials as a JSON object and reads the token field from the JSON reply. A reply
   * without that field makes the method throw NullPointerException with the message Cannot Login
   * Parasite.
   */
  private String getParasiteToken() throws IOException {
    log.debug("getting token from parasite.");
    Gson gson = new Gson();
    String jsonLogin = gson.toJson(HashMap.of("username", paraUserName, "password", paraPassword).toJavaMap());

    MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    RequestBody bodyLogin = RequestBody.create(jsonMediaType, jsonLogin);
    Request requestLogin =
            new Request.Builder()
                    .url(paraUrl + "/api/token-get/")
                    .post(bodyLogin)
                    .addHeader("content-type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();

    OkHttpClient client = new OkHttpClient();
    Response responseLogin;
    responseLogin = client.newCall(requestLogin).execute();
    ResponseBody responseLoginBody = responseLogin.body();
    assert responseLoginBody != null;
    String respLoginString = responseLoginBody.string();
    log.debug("got token response from parasite.");
    String token =
            HashMap.ofAll(
                    (Map<String, Object>)
                            gson.fromJson(respLoginString, new TypeToken<Map<String, String>>() {}.getType()))
                    .get("token")
                    .map(Object::toString)
                    .getOrElseThrow(
                            () -> {
                              throw new NullPointerException("Cannot Login Parasite");
                            });
    log.info("Parasite logged in.");
    return token;
  }

  /**
   * Returns the body as a string whatever the HTTP status. A missing body, or one that fails to
   * read, yields an empty string instead of an exception; the read error is only printed.
   */
  private String getResponse(Request request) throws IOException {
    OkHttpClient client = new OkHttpClient();
    Response response;
    response = client.newCall(request).execute();
    ResponseBody responseBody = response.body();
    return Option.of(responseBody)
            .map(
                    it -> {
                      String respBody = null;
                      try {
                        respBody = it.string();
                      } catch (IOException e) {
                        e.printStackTrace();
                      }
                      return respBody;
                    })
            .flatMap(Option::of)
            .getOrElse("");
  }

  /**
   * uri is appended to the configured base URL as is, so it must start with any separator the
   * joined address needs.
   */
  public String postJson(String uri, String jsonBody) throws IOException {
    MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    RequestBody body = RequestBody.create(jsonMediaType, jsonBody);
    String token = getParasiteToken();

    Request requestSms =
            new Request.Builder()
                    .url(paraUrl + uri)
                    .post(body)
                    .addHeader("content-type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .addHeader("Authorization", "Bearer " + token)
                    .build();

    return getResponse(requestSms);
  }

  /**
   * Uses the same token step and headers as postJson, but sends a GET without a body.
   */
  public String get(String uri) throws IOException {
    String token = getParasiteToken();
    Request request = new Request.Builder().url(paraUrl + uri)
            .get()
            .addHeader("content-type", "application/json")
            .addHeader("cache-control", "no-cache")
            .addHeader("Authorization", "Bearer " + token)
            .build();
    return getResponse(request);
  }
}

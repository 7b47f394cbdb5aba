/*
 * Stand-in for WeChat's web authorisation (OAuth2) that the merchant service sends a payer's
 * browser through to learn the payer's openid: the setting wechat.oauth2.code.url points at
 * /wechat/oauth2/authorize, which sends the browser back to redirect_uri with a one-time code and
 * the state, and wechat.oauth2.openid.url at /wechat/oauth2/access_token, which exchanges the code
 * for the openid when the appid and its secret (the seeded rows' account_no and secret_key) match
 * the app the code was issued to. A browser keeps its WeChat user in a cookie, so the same payer
 * gets the same openid per app.
 */
package net.misara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class WechatOAuth {

    /** appid -> app secret, as seeded in s_paycompany_info (account_no, secret_key). */
    static final Map<String, String> APPS = new HashMap<>();

    static {
        APPS.put("wx-local-06", "46fff5ebf7ae7a57801399f906fe1a7b");
        APPS.put("wx-local-07", "da610ff8ee42b7945277367ef27e4816");
        APPS.put("wx-local-08", "81d7dac23058786a744fa1f05bf659d2");
        APPS.put("wx-local-09", "e36e8893c3541542765e4246df471efc");
    }

    private static final String USER_COOKIE = "wx_user=";

    /** Issued codes -> {appid, openid}; a code is used once. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();

    void mount(HttpServer server) {
        server.createContext("/wechat/oauth2/authorize", this::authorize);
        server.createContext("/wechat/oauth2/access_token", this::accessToken);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.requestParams(exchange);
        String appId = params.get("appid");
        String redirectUri = params.get("redirect_uri");
        if (!APPS.containsKey(appId) || redirectUri == null || redirectUri.isEmpty()
                || !"code".equals(params.get("response_type"))) {
            StubServer.send(exchange, 400, "text/plain; charset=utf-8", "invalid appid, redirect_uri or response_type");
            return;
        }
        String user = null;
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null && cookie.contains(USER_COOKIE)) {
            user = cookie.substring(cookie.indexOf(USER_COOKIE) + USER_COOKIE.length()).split(";")[0];
        }
        if (user == null || user.isEmpty()) {
            user = UUID.randomUUID().toString().replace("-", "");
            exchange.getResponseHeaders().add("Set-Cookie", USER_COOKIE + user + "; Path=/wechat");
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, new String[]{appId, "o" + StubServer.md5(appId + "/" + user).substring(0, 27)});
        String state = params.get("state") == null ? "" : params.get("state");
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code + "&state=" + state;
        StubServer.redirect(exchange, location);
    }

    private void accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.requestParams(exchange);
        String appId = params.get("appid");
        Map<String, Object> answer = new LinkedHashMap<>();
        if (!APPS.containsKey(appId) || !APPS.get(appId).equals(params.get("secret"))) {
            answer.put("errcode", 40125);
            answer.put("errmsg", "invalid appsecret");
        } else if (!"authorization_code".equals(params.get("grant_type"))) {
            answer.put("errcode", 40002);
            answer.put("errmsg", "invalid grant_type");
        } else {
            String[] issued = params.get("code") == null ? null : codes.remove(params.get("code"));
            if (issued == null || !issued[0].equals(appId)) {
                answer.put("errcode", 40029);
                answer.put("errmsg", "invalid code");
            } else {
                answer.put("access_token", UUID.randomUUID().toString().replace("-", ""));
                answer.put("expires_in", 7200);
                answer.put("refresh_token", UUID.randomUUID().toString().replace("-", ""));
                answer.put("openid", issued[1]);
                answer.put("scope", "snsapi_base");
            }
        }
        StubServer.sendJson(exchange, answer);
    }
}

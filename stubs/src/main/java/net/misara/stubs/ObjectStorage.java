/*
 * Stand-in for the object storage (Aliyun OSS) that the merchant service uploads documents and
 * images to (settings aliyun.endpoint = ${stubs.url}/oss, aliyun.accessId, aliyun.accessKey,
 * aliyun.bucket). ${stubs.url}/oss stands for the own domain of the one bucket local-bucket (the
 * storage client then puts the object key alone in the path: /oss/{key}). Objects are kept in
 * memory: PUT stores an object when the request's "Authorization: OSS id:signature" header is the
 * HMAC-SHA1 of the canonical request under the account's secret; POST /oss takes a browser form
 * upload (key, OSSAccessKeyId, policy, Signature, file) when the Signature is the HMAC-SHA1 of the
 * policy, the policy has not expired and its conditions hold; GET /oss/{key} serves an object.
 * The one account is local-access-id / local-access-key, as in application.properties.
 */
package net.misara.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps objects in memory for one bucket and one account, and checks the PUT and form-POST
 * signatures. Unlike OSS, a GET needs no signature, and the request Date is never checked for
 * skew, so an old signed PUT is still accepted.
 */
class ObjectStorage {

    private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");

    private static final String BUCKET = "local-bucket";

    private static final Map<String, String> SECRETS = new HashMap<>();

    static {
        SECRETS.put("local-access-id", "local-access-key");
    }

    private static class StoredObject {
        byte[] data;
        String contentType;
    }

    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

    void mount(HttpServer server) {
        server.createContext("/oss", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // the endpoint stands for the bucket's own domain, so the path holds only the object key
        String path = exchange.getRequestURI().getRawPath();
        // The query string is dropped, so a PUT with a subresource such as ?acl stores its body as
        // an object instead of changing that object as OSS would.
        String key = URLDecoder.decode(path.length() > 5 ? path.substring(5) : "", "UTF-8");
        byte[] body = StubServer.readBytes(exchange.getRequestBody());
        switch (exchange.getRequestMethod()) {
            case "PUT":
                put(exchange, key, body);
                break;
            case "POST":
                postForm(exchange, body);
                break;
            case "GET":
                // A GET of the bucket root looks up the empty key and gives NoSuchKey, where OSS
                // would list the bucket's objects.
                StoredObject object = objects.get(key);
                if (object == null) {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", object.contentType);
                exchange.sendResponseHeaders(200, object.data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(object.data);
                }
                break;
            // DELETE and HEAD, which OSS supports on objects, fall through to 405 here.
            default:
                error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed.");
        }
    }

    private void put(HttpExchange exchange, String key, byte[] body) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("OSS ") || auth.indexOf(':') < 0) {
            error(exchange, 403, "AccessDenied", "Anonymous access is forbidden for this operation.");
            return;
        }
        String accessId = auth.substring(4, auth.lastIndexOf(':'));
        String secret = SECRETS.get(accessId);
        if (secret == null) {
            error(exchange, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
            return;
        }
        // canonical request: verb, Content-MD5, Content-Type, Date, x-oss-* headers, /bucket/key
        TreeMap<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            String name = header.getKey().toLowerCase();
            if (name.startsWith("x-oss-")) {
                ossHeaders.put(name, header.getValue().get(0).trim());
            }
        }
        // Content-MD5 enters the signature but is never compared with the body, where OSS rejects
        // a mismatching digest with InvalidDigest.
        StringBuilder toSign = new StringBuilder("PUT\n")
                .append(header(exchange, "Content-MD5")).append('\n')
                .append(header(exchange, "Content-Type")).append('\n')
                .append(header(exchange, "Date")).append('\n');
        ossHeaders.forEach((name, value) -> toSign.append(name).append(':').append(value).append('\n'));
        toSign.append('/').append(BUCKET).append('/').append(key);
        if (!hmacSha1(secret, toSign.toString()).equals(auth.substring(auth.lastIndexOf(':') + 1))) {
            error(exchange, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
            return;
        }
        store(key, body, header(exchange, "Content-Type"));
        exchange.getResponseHeaders().set("ETag", "\"" + StubServer.md5Hex(body).toUpperCase() + "\"");
        exchange.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private void postForm(HttpExchange exchange, byte[] body) throws IOException {
        String contentType = header(exchange, "Content-Type");
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            error(exchange, 400, "InvalidArgument", "The form must be multipart/form-data.");
            return;
        }
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String fileType = "application/octet-stream";
        // ISO-8859-1 maps bytes to chars one to one, so the file part keeps its bytes
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + contentType.substring(at + 9).replace("\"", ""))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String headers = part.substring(0, end);
            String value = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher name = NAME.matcher(headers);
            if (headers.contains("filename=")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
                int type = headers.toLowerCase().indexOf("content-type:");
                fileType = type < 0 ? fileType : headers.substring(type + 13).split("\r\n")[0].trim();
            } else if (name.find()) {
                fields.put(name.group(1).toLowerCase(), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        String secret = SECRETS.get(fields.get("ossaccesskeyid"));
        String policy = fields.get("policy");
        String key = fields.get("key");
        if (secret == null || policy == null || key == null || file == null) {
            error(exchange, 400, "InvalidArgument", "key, OSSAccessKeyId, policy, Signature and file are required.");
            return;
        }
        if (!hmacSha1(secret, policy).equals(fields.get("signature"))) {
            error(exchange, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
            return;
        }
        JsonObject doc = new JsonParser().parse(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8)).getAsJsonObject();
        if (Instant.parse(doc.get("expiration").getAsString()).isBefore(Instant.now())) {
            error(exchange, 403, "AccessDenied", "Invalid according to Policy: Policy expired.");
            return;
        }
        fields.put("key", key);
        fields.put("bucket", BUCKET);
        for (JsonElement condition : doc.getAsJsonArray("conditions")) {
            if (!holds(condition, fields, file.length)) {
                error(exchange, 403, "AccessDenied", "Invalid according to Policy: Policy Condition failed: " + condition);
                return;
            }
        }
        store(key, file, fileType);
        String status = fields.get("success_action_status");
        exchange.getResponseHeaders().set("ETag", "\"" + StubServer.md5Hex(file).toUpperCase() + "\"");
        exchange.sendResponseHeaders("200".equals(status) || "201".equals(status) ? Integer.parseInt(status) : 204, -1);
        exchange.close();
    }

    /** One policy condition: ["content-length-range", min, max], ["starts-with"|"eq", "$field", value] or {"field": value}. */
    private static boolean holds(JsonElement condition, Map<String, String> fields, long length) {
        if (condition.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : condition.getAsJsonObject().entrySet()) {
                if (!entry.getValue().getAsString().equals(fields.get(entry.getKey().toLowerCase()))) {
                    return false;
                }
            }
            return true;
        }
        JsonArray c = condition.getAsJsonArray();
        String op = c.get(0).getAsString().toLowerCase();
        if (op.equals("content-length-range")) {
            return length >= c.get(1).getAsLong() && length <= c.get(2).getAsLong();
        }
        String value = fields.get(c.get(1).getAsString().replace("$", "").toLowerCase());
        String expected = c.get(2).getAsString();
        return value != null && (op.equals("starts-with") ? value.startsWith(expected) : value.equals(expected));
    }

    private void store(String key, byte[] data, String contentType) {
        StoredObject object = new StoredObject();
        object.data = data;
        object.contentType = contentType.isEmpty() ? "application/octet-stream" : contentType;
        objects.put(key, object);
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        StubServer.send(exchange, status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
                + "</Code><Message>" + message + "</Message><RequestId>" + Long.toHexString(System.nanoTime())
                + "</RequestId><HostId>127.0.0.1</HostId></Error>");
    }

    private static String hmacSha1(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}

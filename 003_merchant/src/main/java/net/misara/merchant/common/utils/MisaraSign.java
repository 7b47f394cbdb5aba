package net.misara.merchant.common.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.misara.common.encrypt.Sha256;
import net.misara.merchant.controller.RequestBody;

/**
 * Signature of the merchant API. The signed message is every non-empty parameter except
 * signature, sorted by name, written as name=value pairs joined by '&', followed directly by the
 * merchant key; the signature is the HMAC-SHA256 of that message under the same key, in hex
 * (compared ignoring case). For example, user_id=U1 and wallet_id=W2 with key K sign
 * "user_id=U1&wallet_id=W2K".
 */
public class MisaraSign {

    public static final String SIGNATURE = "signature";

    /**
     * The fields the request's own class declares, by field name (the API parameter names), as
     * text: strings as they are, other values through String.valueOf (a BigDecimal keeps its
     * scale). Null fields are left out.
     */
    public static Map<String, String> getAllFields(RequestBody request) {
        Map<String, String> fields = new HashMap<>();
        for (Field field : request.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            Object value;
            try {
                value = field.get(request);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (value != null) {
                fields.put(field.getName(), String.valueOf(value));
            }
        }
        return fields;
    }

    /**
     * A copy without the signature parameter and without null or empty values.
     */
    public static Map<String, String> paraFilter(Map<String, String> params) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();
            if (SIGNATURE.equals(entry.getKey()) || value == null || value.isEmpty()) {
                continue;
            }
            result.put(entry.getKey(), value);
        }
        return result;
    }

    public static String sign(Map<String, String> params, String merchantKey) {
        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(paraFilter(params)).entrySet()) {
            if (message.length() > 0) {
                message.append('&');
            }
            message.append(entry.getKey()).append('=').append(entry.getValue());
        }
        message.append(merchantKey);
        return Sha256.hmacDigest(message.toString(), merchantKey, "HmacSHA256");
    }
}

package net.misara.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class Sha256 {

    /**
     * The HMAC of the UTF-8 message under the UTF-8 key with the given Mac algorithm (such as
     * "HmacSHA256"), as lower-case hex. Returns null when the key is missing or empty or the
     * algorithm is unknown.
     */
    public static String hmacDigest(String message, String key, String algorithm) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
            byte[] digest = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
            return Hex.encodeHexString(digest);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}

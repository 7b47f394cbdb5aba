package net.misara.merchant.common.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.Data;

/**
 * MD5 and HMAC-MD5 over UTF-8 text. The constructor digests its input; hmac_MD5 replaces the
 * digest with the HMAC of the data under the key. stringify gives lower-case hex.
 */
@Data
public class MD5 {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private byte[] digest;

    public MD5(String input) {
        try {
            digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void hmac_MD5(String data, String key) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5"));
            digest = mac.doFinal(data.getBytes("UTF-8"));
        } catch (GeneralSecurityException e) {
            throw new IOException("HmacMD5 failed", e);
        }
    }

    public static String stringify(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}

package net.misara.merchant.controller.payment.pay.impl.alipay;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.domain.PaymentType;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

/**
 * Signs and verifies Alipay parameter maps. The signed text is every parameter except sign and
 * sign_type whose value is not empty, sorted by key and joined as k=v pairs with "&", for example
 * {b=2, a=1, sign=x} gives "a=1&b=2". All text is UTF-8.
 */
public class AlipaySign {

    private static final String SIGN = "sign";
    private static final String SIGN_TYPE = "sign_type";
    private static final String RSA2 = "RSA2";
    private static final String SHA1_WITH_RSA = "SHA1WithRSA";
    private static final String SHA256_WITH_RSA = "SHA256WithRSA";

    /**
     * The text that gets signed, as described on the class.
     */
    public static String getSignContent(Map<String, String> params) {
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder content = new StringBuilder();
        for (String key : keys) {
            String value = params.get(key);
            if (SIGN.equals(key) || SIGN_TYPE.equals(key) || StringUtils.isEmpty(value)) {
                continue;
            }
            if (content.length() > 0) {
                content.append('&');
            }
            content.append(key).append('=').append(value);
        }
        return content.toString();
    }

    /**
     * MD5 signature: the lower-case hex MD5 of the sign content with the key appended directly,
     * e.g. "a=1&b=2" and key "k" hash "a=1&b=2k".
     */
    public static String generateSign(Map<String, String> params, String key) {
        String content = getSignContent(params) + key;
        return DigestUtils.md5Hex(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * RSA signature in Base64 over the sign content. signType "RSA2" uses SHA256WithRSA, anything
     * else SHA1WithRSA. privateKey is PEM text (PKCS#8 or PKCS#1) or the bare Base64 of a PKCS#8
     * key. A key that cannot be read throws IllegalArgumentException.
     */
    public static String rsaSign(Map<String, String> params, String privateKey, String signType) {
        try {
            Signature signature = Signature.getInstance(algorithm(signType));
            signature.initSign(readPrivateKey(privateKey));
            signature.update(getSignContent(params).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeBase64String(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("RSA sign failed: " + e.getMessage(), e);
        }
    }

    /**
     * Verifies a Base64 SHA1WithRSA signature (sign_type RSA) of the sign content with the public
     * key, given as PEM text or bare Base64 (X.509). A key that cannot be read throws
     * IllegalArgumentException.
     */
    public static boolean verify(Map<String, String> params, String sign, String publicKey) {
        return verify(params, sign, publicKey, "RSA");
    }

    /**
     * As verify above, with SHA256WithRSA when signType is "RSA2".
     */
    public static boolean verify(Map<String, String> params, String sign, String publicKey, String signType) {
        if (StringUtils.isBlank(sign)) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance(algorithm(signType));
            signature.initVerify(readPublicKey(publicKey));
            signature.update(getSignContent(params).getBytes(StandardCharsets.UTF_8));
            try {
                return signature.verify(Base64.decodeBase64(sign));
            } catch (SignatureException e) {
                return false;
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("RSA verify failed: " + e.getMessage(), e);
        }
    }

    /**
     * The MD5 key (account password) of the Alipay config, online or else offline, whose account
     * number is the given partner; null when neither config has that partner.
     */
    static String md5Key(CurrencyType currency, String partner, String currencyAdditional) {
        for (GatewaySubType subType : new GatewaySubType[]{GatewaySubType.ONLINE, GatewaySubType.OFFLINE}) {
            PaymentCompanyInfo info = Cache.getCompanyInfo(PaymentType.ALIPAY, currency, subType, currencyAdditional);
            if (info != null && partner != null && partner.equals(info.getAccountNo())) {
                return info.getAccountPassword();
            }
        }
        return null;
    }

    private static String algorithm(String signType) {
        return RSA2.equalsIgnoreCase(signType) ? SHA256_WITH_RSA : SHA1_WITH_RSA;
    }

    private static PrivateKey readPrivateKey(String pem) throws GeneralSecurityException {
        byte[] der = pemBody(pem);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        if (pem.contains("BEGIN RSA PRIVATE KEY")) {
            // PKCS#1 holds the bare RSA key fields
            RSAPrivateKey key = RSAPrivateKey.getInstance(der);
            return keyFactory.generatePrivate(new RSAPrivateCrtKeySpec(key.getModulus(), key.getPublicExponent(),
                    key.getPrivateExponent(), key.getPrime1(), key.getPrime2(), key.getExponent1(),
                    key.getExponent2(), key.getCoefficient()));
        }
        return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    private static PublicKey readPublicKey(String pem) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pemBody(pem)));
    }

    /**
     * Drops the "-----BEGIN/END ...-----" lines and decodes the Base64 between them; line breaks
     * and other whitespace are ignored.
     */
    private static byte[] pemBody(String pem) throws GeneralSecurityException {
        if (StringUtils.isBlank(pem)) {
            throw new GeneralSecurityException("empty key");
        }
        StringBuilder body = new StringBuilder();
        for (String line : pem.split("\\r?\\n")) {
            if (!line.trim().startsWith("-----")) {
                body.append(line.trim());
            }
        }
        return Base64.decodeBase64(body.toString());
    }
}

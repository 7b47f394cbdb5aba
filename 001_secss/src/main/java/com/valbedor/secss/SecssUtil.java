package com.valbedor.secss;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Signs and verifies gateway messages with SHA256withRSA.
 * <p>
 * init reads a properties file with these keys:
 * <ul>
 * <li>sign.keystore.path - PKCS12 or JKS keystore holding the merchant's private key</li>
 * <li>sign.keystore.password - password of the keystore and of the key</li>
 * <li>sign.keystore.type - optional, PKCS12 (default) or JKS</li>
 * <li>sign.keystore.alias - optional, the key's alias; without it the first key entry is used</li>
 * <li>verify.cert.path - X.509 certificate (PEM or DER) of the gateway, for verify</li>
 * </ul>
 * A file may name only the signing key or only the certificate; sign and verify then report a
 * missing one through the error code.
 * <p>
 * The signed text is every entry of the map except "Signature" and entries with a null or empty
 * value, sorted by key and joined as key=value with '&amp;', e.g. "MerId=1&amp;OrderAmt=100",
 * taken as UTF-8. The signature is Base64 text and travels in the "Signature" entry.
 * <p>
 * getErrCode() gives the result of the last call: "00" success, "01" properties file unreadable,
 * "02" signing key not loadable, "03" certificate not loadable, "04" file names neither,
 * "11" no signing key loaded, "12" signing failed, "21" no certificate loaded,
 * "22" no Signature value, "23" signature does not match, "24" verification failed.
 */
public class SecssUtil {

    public static final String SIGNATURE_KEY = "Signature";

    private static final String ALGORITHM = "SHA256withRSA";

    private PrivateKey privateKey;

    private PublicKey publicKey;

    private String sign;

    private String errCode;

    /**
     * Loads the key and certificate named by the properties file at path. Returns true, with
     * error code "00", when at least one of them was named and everything named loaded.
     */
    public boolean init(String path) {
        privateKey = null;
        publicKey = null;
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        } catch (IOException e) {
            LogUtil.writeErrorLog("cannot read security properties " + path, e);
            errCode = "01";
            return false;
        }

        String keystorePath = trimmed(properties.getProperty("sign.keystore.path"));
        String certPath = trimmed(properties.getProperty("verify.cert.path"));
        if (keystorePath == null && certPath == null) {
            LogUtil.writeErrorLog("security properties " + path + " name no signing key and no certificate");
            errCode = "04";
            return false;
        }

        if (keystorePath != null) {
            try {
                privateKey = loadPrivateKey(keystorePath,
                        properties.getProperty("sign.keystore.password", ""),
                        trimmed(properties.getProperty("sign.keystore.type")),
                        trimmed(properties.getProperty("sign.keystore.alias")));
            } catch (IOException | GeneralSecurityException e) {
                LogUtil.writeErrorLog("cannot load signing key from " + keystorePath, e);
                errCode = "02";
                return false;
            }
        }

        if (certPath != null) {
            try (InputStream in = new FileInputStream(certPath)) {
                X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(in);
                publicKey = certificate.getPublicKey();
            } catch (IOException | GeneralSecurityException e) {
                LogUtil.writeErrorLog("cannot load certificate from " + certPath, e);
                errCode = "03";
                return false;
            }
        }

        errCode = "00";
        return true;
    }

    /**
     * Signs data; on success getSign() holds the Base64 signature and the error code is "00".
     */
    public void sign(Map<String, String> data) {
        sign = null;
        if (privateKey == null) {
            errCode = "11";
            return;
        }
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(privateKey);
            signature.update(signText(data).getBytes(StandardCharsets.UTF_8));
            sign = Base64.getEncoder().encodeToString(signature.sign());
            errCode = "00";
        } catch (GeneralSecurityException e) {
            LogUtil.writeErrorLog("signing failed", e);
            errCode = "12";
        }
    }

    /**
     * Checks the Base64 signature in data's "Signature" entry against the other entries; the
     * error code is "00" when it matches.
     */
    public void verify(Map<String, String> data) {
        if (publicKey == null) {
            errCode = "21";
            return;
        }
        String signatureText = data.get(SIGNATURE_KEY);
        if (signatureText == null || signatureText.isEmpty()) {
            errCode = "22";
            return;
        }
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initVerify(publicKey);
            signature.update(signText(data).getBytes(StandardCharsets.UTF_8));
            // MIME decoding also accepts Base64 that was wrapped into lines
            if (signature.verify(Base64.getMimeDecoder().decode(signatureText))) {
                errCode = "00";
            } else {
                LogUtil.writeLog("signature does not match");
                errCode = "23";
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtil.writeErrorLog("verification failed", e);
            errCode = "24";
        }
    }

    public String getSign() {
        return sign;
    }

    public String getErrCode() {
        return errCode;
    }

    private static String signText(Map<String, String> data) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(data).entrySet()) {
            if (SIGNATURE_KEY.equals(entry.getKey()) || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return text.toString();
    }

    private static PrivateKey loadPrivateKey(String path, String password, String type, String alias)
            throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(type == null ? "PKCS12" : type);
        char[] secret = password.toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, secret);
        }
        if (alias == null) {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String candidate = aliases.nextElement();
                if (keyStore.isKeyEntry(candidate)) {
                    alias = candidate;
                    break;
                }
            }
        }
        Key key = alias == null ? null : keyStore.getKey(alias, secret);
        if (!(key instanceof PrivateKey)) {
            throw new GeneralSecurityException("no private key" + (alias == null ? "" : " under alias " + alias));
        }
        return (PrivateKey) key;
    }

    private static String trimmed(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }
}

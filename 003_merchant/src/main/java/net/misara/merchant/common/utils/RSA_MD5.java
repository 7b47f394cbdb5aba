package net.misara.merchant.common.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Checks an MD5withRSA signature against an RSA public key file.
 */
public class RSA_MD5 {

    public static final int VERIFIED = 0;
    public static final int NOT_VERIFIED = 1;
    public static final int ERROR = -1;

    /**
     * keyFile holds an X.509 (SubjectPublicKeyInfo) public key, PEM or DER; sign is the signature
     * in hex; data is signed as UTF-8. Returns VERIFIED (0) when the signature matches,
     * NOT_VERIFIED when it does not, and ERROR when the key or signature cannot be read.
     */
    public int PublicVerifyMD5(String keyFile, String sign, String data) {
        try {
            Signature verifier = Signature.getInstance("MD5withRSA");
            verifier.initVerify(readPublicKey(keyFile));
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Hex.decodeHex(sign.trim().toCharArray())) ? VERIFIED : NOT_VERIFIED;
        } catch (IOException | GeneralSecurityException | DecoderException | RuntimeException e) {
            return ERROR;
        }
    }

    private PublicKey readPublicKey(String keyFile) throws IOException, GeneralSecurityException {
        byte[] content = Files.readAllBytes(Paths.get(keyFile));
        String text = new String(content, StandardCharsets.US_ASCII);
        byte[] der = content;
        if (text.contains("-----BEGIN")) {
            String base64 = text.replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
            der = java.util.Base64.getDecoder().decode(base64);
        }
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }
}

package net.misara.merchant.common.encrypt;

import java.util.Base64;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * 加密解密 ApiKey的类
 *
 * 加密流程：
 * Apikey + salt = plainText
 * plainText 加密 ---> cipherText = EnCrypt(plainText)
 * 返回 Base64(cipherText)
 *
 *
 * 解密流程：
 * Base64 解码 ---> cipherText
 * plainText -> DecCrypt(cipherText)
 * plainText -> Apikey + Salt
 * 返回无salt的字符串is ApiKey
 *
 */
@Component
public class ApiKeyEncryptDecrypt {

    @Autowired private Des3Utils des3Utils;
    private final Base64.Decoder decoder = Base64.getDecoder();
    private final Base64.Encoder encoder = Base64.getEncoder();


    public String APIKeyEncryption(String inputStr, String salt) {
        String shuf = ShuffleKey.addSalt(inputStr, salt, ShuffleKey.SHUFFLE_POINT);
        byte[] res = des3Utils.encryptMode(shuf.getBytes());
        return encoder.encodeToString(res);
    }

    public String APIKeyDecryption(String inputStr, String salt){

        byte[] originByte = des3Utils.decryptMode(decoder.decode(inputStr));
        String originStr = new String(originByte);

        return ShuffleKey.delSalt(originStr, salt);
    }

}

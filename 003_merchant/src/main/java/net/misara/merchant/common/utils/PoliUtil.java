/*
 * Holds merchant query, code and auth settings read from Spring properties in static fields, and
 * derives a Base64 credential from the code and auth values.
 */
package net.misara.merchant.common.utils;

import com.aliyun.oss.common.utils.BinaryUtil;

import java.io.UnsupportedEncodingException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring fills the static settings through the instance setters below, as it injects no static
 * field.
 */
@Component
public class PoliUtil {

    /**
     * These stay null until Spring has created this bean and called the setters, so static callers
     * only see values after that.
     */
    public static String Poli_Merchant_Query;
    public static String Poli_Merchant_Code;
    public static String Poli_Merchant_Auth;

    private static String SYSTEM_ENV;

    @Value("${poli.merchant.query}")
    public void setPoliMerchantQuery(String query) {
        Poli_Merchant_Query = query;
    }

    @Value("${poli.merchant.code}")
    public void setPoliMerchantCode(String code) {
        Poli_Merchant_Code = code;
    }

    @Value("${poli.merchant.auth}")
    public void setPoliMerchantAuth(String auth) {
        Poli_Merchant_Auth = auth;
    }

    @Value("${system.env}")
    public void setSystemEnv(String systemEnv) {
        SYSTEM_ENV = systemEnv;
    }


    //获取base64签名
    public static String getPoliAuth() {
        // Joins code and auth as "code:auth" before encoding; a setting that is still null becomes
        // the text "null".
        String postPolicy = Poli_Merchant_Code + ":" + Poli_Merchant_Auth;
        // Starts empty so that an encoding failure yields an empty Base64 string rather than an
        // exception.
        byte[] binaryData = new byte[0];
        try {
            binaryData = postPolicy.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return BinaryUtil.toBase64String(binaryData);
    }
}

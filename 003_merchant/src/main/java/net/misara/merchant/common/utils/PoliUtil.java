package net.misara.merchant.common.utils;

import com.aliyun.oss.common.utils.BinaryUtil;

import java.io.UnsupportedEncodingException;

import org.springframework.beans.factory.annotation.Value;

public class PoliUtil {

    @Value("${poli.merchant.query}")
    public static String Poli_Merchant_Query;
    @Value("${poli.merchant.code}")
    public static String Poli_Merchant_Code;
    @Value("${poli.merchant.auth}")
    public static String Poli_Merchant_Auth;

    @Value("${system.env}")
    private static String SYSTEM_ENV;


    //获取base64签名
    public static String getPoliAuth() {
        String postPolicy = Poli_Merchant_Code + ":" + Poli_Merchant_Auth;
        byte[] binaryData = new byte[0];
        try {
            binaryData = postPolicy.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return BinaryUtil.toBase64String(binaryData);
    }
}

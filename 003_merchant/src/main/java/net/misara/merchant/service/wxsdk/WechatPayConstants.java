package net.misara.merchant.service.wxsdk;

public class WechatPayConstants {

    /**
     * How WeChat Pay requests are signed.
     */
    public static enum SignType {
        MD5;
    }
}

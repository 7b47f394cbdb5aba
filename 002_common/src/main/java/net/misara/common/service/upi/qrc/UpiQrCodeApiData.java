/*
 * Lombok @Data gives getters, setters, equals, hashCode and toString for a QR-code API message
 * made of header info, a free-form transaction map, a response code and message, and a
 * certificate-signature map.
 */
package net.misara.common.service.upi.qrc;

import java.util.Map;

import lombok.Data;

@Data
public class UpiQrCodeApiData {

    private MessageInfo msgInfo;
    /**
     * A plain map, so any set of transaction keys can be carried; nothing here checks its
     * contents.
     */
    private Map<String, Object> trxInfo;
    private MessageResponse msgResponse;
    // 证书加签
    private Map<String, Object> certificateSignature;

    @Data
    public static class MessageInfo {
        // 版本号
        private String versionNo;
        // 报文序列号
        private String msgID;
        // 时间戳
        private String timeStamp;
        // 报文类型
        private String msgType;
        // 机构标识码
        private String acquirerIIN;
    }

    @Data
    public static class MessageResponse {
        // 返回码
        private String responseCode;
        // 返回描述
        private String responseMsg;
    }
}

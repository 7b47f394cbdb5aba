package net.misara.merchant.controller.payment.pay.impl.wechat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.Data;

import net.misara.common.util.XMLUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reply to a unified-order request, read from the gateway's XML. A reply that is missing, cannot
 * be parsed, or says SUCCESS with a sign that does not match the key gets return_code FAIL.
 */
@Data
public class WechatUnifiedOrderResponse {

    public static final String FAIL = "FAIL";
    public static final String SUCCESS = "SUCCESS";

    private static final Logger logger = LoggerFactory.getLogger(WechatUnifiedOrderResponse.class);

    private String return_code;
    private String return_msg;
    private String appid;
    private String mch_id;
    private String sub_appid;
    private String sub_mch_id;
    private String nonce_str;
    private String sign;
    private String result_code;
    private String err_code;
    private String err_code_des;
    private String trade_type;
    private String prepay_id;
    private String code_url;

    /**
     * @param responseXml the reply body, an &lt;xml&gt; element with one child per field
     * @param key         the WeChat API key that signed the reply
     */
    public WechatUnifiedOrderResponse(String responseXml, String key) {
        if (responseXml == null || key == null) {
            return_code = FAIL;
            return;
        }
        try {
            Object root = XMLUtil.xml2map(responseXml).get("xml");
            if (!(root instanceof Map)) {
                return_code = FAIL;
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) root;
            return_code = text(data, "return_code");
            return_msg = text(data, "return_msg");
            appid = text(data, "appid");
            mch_id = text(data, "mch_id");
            sub_appid = text(data, "sub_appid");
            sub_mch_id = text(data, "sub_mch_id");
            nonce_str = text(data, "nonce_str");
            sign = text(data, "sign");
            result_code = text(data, "result_code");
            err_code = text(data, "err_code");
            err_code_des = text(data, "err_code_des");
            trade_type = text(data, "trade_type");
            prepay_id = text(data, "prepay_id");
            code_url = text(data, "code_url");

            if (SUCCESS.equals(return_code) && !signMatches(data, key)) {
                logger.error("wechat unified order reply sign mismatch, out sign: [{}]", sign);
                return_code = FAIL;
                return_msg = "sign mismatch";
            }
        } catch (Exception e) {
            logger.error("handle wechat unified order response error. response : [{}], [{}]", responseXml, e);
            return_code = FAIL;
        }
    }

    private static String text(Map<String, Object> data, String name) {
        Object value = data.get(name);
        return value instanceof String ? (String) value : null;
    }

    /**
     * The reply is signed like a request: every non-empty text field but sign, sorted by name,
     * joined as k=v with "&", then "&key=" and the key, upper-case hex MD5.
     */
    private static boolean signMatches(Map<String, Object> data, String key) {
        String sign = text(data, "sign");
        if (sign == null) {
            return false;
        }
        List<String> items = new ArrayList<>();
        for (Map.Entry<String, Object> entry : new TreeMap<>(data).entrySet()) {
            if (entry.getKey().equals("sign") || !(entry.getValue() instanceof String)
                    || ((String) entry.getValue()).isEmpty()) {
                continue;
            }
            items.add(entry.getKey() + "=" + entry.getValue());
        }
        String content = String.join("&", items) + "&key=" + key;
        String expected = DigestUtils.md5Hex(content.getBytes(StandardCharsets.UTF_8)).toUpperCase();
        return expected.equals(sign.toUpperCase());
    }
}

/*
 * Turns the XML answer of an Alipay unified order call into a flat result object. The constructor
 * parses the XML through processResponseXml, which also checks the signature, and copies fields
 * from the nested response/alipay map when both is_success and result_code report success. Any
 * exception, including a signature mismatch, ends with return_code FAIL. Lombok generates
 * accessors, equals, hashCode and toString for the fields. A separate MD5 path builds a signature
 * in generateSign, hashes it with MD5 and compares it in isResponseSignatureValid.
 */
package net.misara.merchant.controller.payment.pay.impl.alipay;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import net.misara.common.util.XMLUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@EqualsAndHashCode
@ToString
public class AlipayUnifiedOrderResponse {

    /**
     * FAIL and SUCCESS are the values written to return_code and is_success.
     */
    public static final String FAIL = "FAIL";
    public static final String SUCCESS = "SUCCESS";
    public static final String MD5 = "MD5";

    private static final Logger logger = LoggerFactory.getLogger(AlipayUnifiedOrderResponse.class);

    private String return_code;
    private String is_success;
    private String big_pic_url;
    private String small_pic_url;
    private String pic_url;
    private String out_trade_no;
    private String qr_code;
    private String result_code;
    private String voucher_type;
    private String sign;
    private String sign_type;

    /**
     * 解析支付宝统一下单返回的XML
     */
    AlipayUnifiedOrderResponse(String responseXml, String key) {
        // Without XML or a key nothing can be parsed or verified, so the result is FAIL and every
        // other field stays null.
        if (responseXml == null || key == null) {
            return_code = FAIL;
            return;
        }
        try {
            Map<String, Object> responseMap = processResponseXml(responseXml, key);
            // Alipay reports success as "T" and any other value maps to FAIL; a missing is_success
            // entry throws and is caught below.
            is_success = responseMap.get("is_success").equals("T") ? SUCCESS : FAIL;
            // Success needs both the gateway flag and the business result_code from
            // response/alipay, compared ignoring case.
            if (is_success.equalsIgnoreCase(SUCCESS) &&
                    ((String) ((Map<String, Object>) ((Map<String, Object>) responseMap.get("response")).get("alipay")).get("result_code")).equalsIgnoreCase(SUCCESS)){
                Map<String, Object> aliResponse = (Map<String, Object>) ((Map<String, Object>) responseMap.get("response")).get("alipay");
                return_code = SUCCESS;
                big_pic_url = (String) aliResponse.get("big_pic_url");
                small_pic_url = (String) aliResponse.get("small_pic_url");
                pic_url = (String) aliResponse.get("pic_url");
                out_trade_no = (String) aliResponse.get("out_trade_no");
                qr_code = (String) aliResponse.get("qr_code");
                result_code = (String) aliResponse.get("result_code");
                voucher_type = (String) aliResponse.get("voucher_type");
                // sign and sign_type sit next to response in the outer alipay map, not among the
                // business fields.
                sign = (String) responseMap.get("sign");
                sign_type = (String) responseMap.get("sign_type");
            } else {
                // On failure only result_code is copied, so callers can see the business reason
                // while the picture and QR fields stay null.
                result_code = ((String) ((Map<String, Object>) ((Map<String, Object>) responseMap.get("response"))
                    .get("alipay")).get("result_code"));
            }
        } catch (Exception e) {
            // Parsing, casting and signature errors all end here and mark the response FAIL.
            logger.error("handle alipay unified order response error. response : [{}], [{}]", responseXml, e);
            return_code = FAIL;
        }
    }

    private Map<String, Object> processResponseXml(String xmlStr, String key) throws Exception {
        // xml2map keys the result by root element, so the root alipay map holds is_success, sign,
        // sign_type and a response element whose own alipay child carries the order fields.
        Map<String, Object> respData = (Map<String, Object>) XMLUtil.xml2map(xmlStr).get("alipay");
        // the gateway signs the fields of response/alipay with the partner's MD5 key
        Map<String, String> signedFields = (Map<String, String>) ((Map<String, Object>) respData.get("response")).get("alipay");
        // A mismatch throws, which the constructor catches and turns into FAIL; the comparison is
        // case-sensitive.
        if (!AlipaySign.generateSign(signedFields, key).equals(respData.get("sign"))) {
            throw new Exception("signature of the response does not match");
        }
        return respData;
    }

    private boolean isResponseSignatureValid(Map<String, String> reqData, String key) throws Exception {
        // A map with no sign entry is never treated as valid.
        if (!reqData.containsKey("sign")) {
            return false;
        }

        String sign = reqData.get("sign");

        // generateSign returns uppercase hex, so the received sign must also be uppercase to
        // match.
        return generateSign(reqData, key, "MD5").equals(sign);
    }

    private String generateSign(Map<String, String> data, String key, String signType) throws Exception {
        Set<String> keySet = data.keySet();
        String[] keyArray = keySet.toArray(new String[keySet.size()]);
        // Sorting the keys in natural String order makes the signed string independent of map
        // iteration order.
        Arrays.sort(keyArray);
        StringBuilder sb = new StringBuilder();
        for (String k : keyArray) {
            // The sign entry itself is left out of the string that it signs.
            if (k.equals("sign")) {
                continue;
            }
            if (data.get(k).trim().length() > 0) // left out empty value
            {
                sb.append(k).append("=").append(data.get(k).trim()).append("&");
            }
        }
        // Example: {b=" 2 ", a="1", c="", sign="X"} with key K gives "a=1&b=2&key=K", with values
        // trimmed and blank c dropped.
        sb.append("key=").append(key);
        if ("MD5".equalsIgnoreCase(signType)) {
            return MD5(sb.toString()).toUpperCase();
        } else {
            // Only MD5 is accepted, ignoring case; any other signType throws.
            throw new Exception(String.format("Invalid sign_type: %s", signType));
        }
    }

    private String MD5(String data) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] array = md.digest(data.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte item : array) {
            // OR-ing 0x100 forces three hex digits, so substring(1,3) keeps a zero-padded byte:
            // 0x0A becomes "10a", then "0a".
            sb.append(Integer.toHexString((item & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString().toUpperCase();
    }
}

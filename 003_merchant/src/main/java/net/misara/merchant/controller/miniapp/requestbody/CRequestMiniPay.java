/*
 * Carries the fields of a mini-program payment request and checks that the required ones are
 * present. When one is missing, it records a matching ResCode for the caller to report.
 */
package net.misara.merchant.controller.miniapp.requestbody;

import java.math.BigDecimal;

import lombok.Data;
import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;

import org.springframework.stereotype.Component;

@Data
@Component
public class CRequestMiniPay extends RequestBody {
    public String user_id;
    public String wallet_id;
    public String open_id;
    public String app_id;
    public BigDecimal amount;           // 金额
    public String product_name;         // 商品名称
    public String merchant_reference;   // 附加信息
    public String notify_url;           // 回调地址
    public String signature;

    /**
     * Fields are checked in a fixed order and the method returns at the first null, so only one
     * error code is recorded. For example, a request missing both open_id and amount reports
     * OPEN_ID_NOT_EXIST. Only null is tested, so empty strings pass. product_name,
     * merchant_reference and notify_url are never checked.
     */
    @Override
    public boolean checkData() {
        if (user_id == null) {
            setErrorCode(ResCode.USER_NOT_VALID);
            return false;
        }
        if (wallet_id == null) {
            setErrorCode(ResCode.WALLET_NOT_EXIST);
            return false;
        }
        if (open_id == null) {
            setErrorCode(ResCode.OPEN_ID_NOT_EXIST);
            return false;
        }
        if (app_id == null) {
            setErrorCode(ResCode.APP_ID_NOT_EXIST);
            return false;
        }
        if (amount == null) {
            setErrorCode(ResCode.AMOUNT_NOT_EXIST);
            return false;
        }
        if (signature == null) {
            setErrorCode(ResCode.SIGNATURE_NOT_EXIST);
            return false;
        }

        return true;
    }
}

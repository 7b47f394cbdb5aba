/*
 * Request body for creating a wallet: name, logo, currency, site URL, sub-merchant id, five
 * payment-method flags and an online-bank type. Its check applies ordered rules, and the first
 * rule that fails sets its own error code and returns false. Name and currency must not be blank.
 * At least one flag must be on. Online bank needs a type, and WeChat or Alipay needs a website
 * URL. Last, the name must pass a shared name validation.
 */
package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;
import net.misara.common.domain.ResCode;
import net.misara.common.util.InputValidation;
import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
@Data
public class RequestAddWalletBody extends RequestBody {

    private String accountName;
    private String accountLogo;
    private String currency;
    private String websiteUrl;
    private String subMchId;
    private Boolean wechat;
    private Boolean alipay;
    private Boolean jdpay;
    private Boolean onlineBank;
    private Boolean flo2cash;
    private String payeaseType;


    @Override
    public boolean checkData() {
        // This general code is set first. Each failing rule below replaces it with its own code,
        // and it stays set when every rule passes.
        setErrorCode(ResCode.FAIL_CHECK_DATA);
        if (StringUtils.isBlank(accountName)) {
            setErrorCode(ResCode.FAIL_NAME_LENGTH);
            return false;
        }
        if (StringUtils.isBlank(currency)) {
            setErrorCode(ResCode.CURRENCY_NOT_EXIST);
            return false;
        }
        // isNotTrue treats null like false, so a request that leaves out every flag fails with
        // PAY_METHOD_NOT_ALLOWED.
        if (BooleanUtils.isNotTrue(wechat) && BooleanUtils.isNotTrue(alipay) && BooleanUtils.isNotTrue(jdpay)
                && BooleanUtils.isNotTrue(onlineBank) && BooleanUtils.isNotTrue(flo2cash)) {
            setErrorCode(ResCode.PAY_METHOD_NOT_ALLOWED);
            return false;

        }

        // For example, onlineBank=true with a blank payeaseType returns PAY_METHOD_NOT_EXIST, even
        // when other flags are also on.
        if (BooleanUtils.isTrue(onlineBank) && StringUtils.isBlank(payeaseType)) {
            setErrorCode(ResCode.PAY_METHOD_NOT_EXIST);
            return false;
        }

        // Only WeChat and Alipay need a website. A wallet with just jdpay or flo2cash passes with
        // no websiteUrl.
        if ((BooleanUtils.isTrue(wechat) || BooleanUtils.isTrue(alipay)) && StringUtils.isBlank(websiteUrl)) {
            setErrorCode(ResCode.WALLET_NEED_WEBSITE);
            return false;
        }

        // This runs after the blank check, so checkName always gets a non-blank name. A failure
        // reuses the FAIL_NAME_LENGTH code.
        if (!InputValidation.checkName(accountName)) {
            setErrorCode(ResCode.FAIL_NAME_LENGTH);
            return false;
        }
        return true;

    }

}

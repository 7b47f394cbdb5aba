/*
 * Base for response payloads holding a numeric code and messages, starting at SUCCESS, with an MD5
 * signing step that subclasses complete.
 */
package net.misara.merchant.controller;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.ResCode;
import net.misara.merchant.common.utils.MD5Sign;
import net.misara.merchant.init.Cache;
import net.misara.merchant.model.PayCompanyInfo;

public class ResponseBody {

    public ResponseBody() {
    }

    public int code = ResCode.SUCCESS.getCode();
    public String message = "Success";
    public String messageCN;

    public void setCode(ResCode resCode) {
        this.code = resCode.getCode();
        this.message = resCode.getFlag();
        this.messageCN = resCode.getFlagCN();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Unlike setCode(ResCode), this overload uses the given text as message and leaves messageCN
     * unchanged.
     */
    public void setCode(ResCode resCode, String arg) {
        this.code = resCode.getCode();
        this.message = arg;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Signs this object with the cached company's account password under SignKeyName, then passes
     * the result to setMD5Data; both hooks do nothing here, so only subclasses keep the signature.
     */
    public void countMD5(PaymentType paymentType, CurrencyType currency, String currencyAdditional) {
        PayCompanyInfo payCompanyInfo = Cache.getCompanyInfo(paymentType, currency, currencyAdditional);
        String md5 = MD5Sign.countMD5(this, payCompanyInfo.getAccountPassword(), SignKeyName());
        setMD5Data(md5);
    }

    public void setMD5Data(String md5) {
    }

    public String SignKeyName() {
        return "";
    }
}

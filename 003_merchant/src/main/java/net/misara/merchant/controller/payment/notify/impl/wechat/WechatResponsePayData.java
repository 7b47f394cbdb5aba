/*
 * JAXB-bound view of a WeChat payment notification, filled by WechatNotify after it renames the
 * root element to wechatResponsePayData. The public fields receive the same-named child elements.
 * The IResponsePayData methods then derive the outcome and verify the MD5 signature with the
 * merchant key held in Cache. They also turn the integer amount and the scaled exchange rate into
 * decimals.
 */
package net.misara.merchant.controller.payment.notify.impl.wechat;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlRootElement;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.PaymentType;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.common.utils.MD5Sign;
import net.misara.merchant.controller.payment.pay.IResponsePayData;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;

@XmlRootElement
public class WechatResponsePayData implements IResponsePayData {

    /**
     * An element missing from the message leaves its String field null and its int field 0.
     */
    public String result_code;
    public String return_code;
    public String appid;
    public String attach;
    public String bank_type;
    public int cash_fee;
    public String cash_fee_type;
    public String fee_type;
    public String is_subscribe;
    public String mch_id;
    public String nonce_str;
    public String openid;
    public String out_trade_no;
    public String rate_value;
    public String sign;
    public String sub_mch_id;
    public String time_end;
    public int total_fee;
    public String trade_type;
    public String transaction_id;
    public String sub_appid;
    public String sign_type;

    public String err_code;
    public String err_code_des;

    public String sub_openid;
    public String sub_is_subscribe;

    public String device_info;

    public String version;

    @Override
    public boolean success() {
        // True only when return_code and result_code both equal SUCCESS exactly; the comparison is
        // case-sensitive.
        if (return_code != null
                && return_code.equals("SUCCESS")
                && result_code.equals("SUCCESS")) {
            return true;
        }

        return false;
    }

    @Override
    public String getOrderID() {
        return out_trade_no;
    }

    @Override
    public CurrencyType getFeeType() {
        return CurrencyType.getEnum(fee_type);
    }

    @Override
    public String getMD5() {
        // The received sign is upper-cased before checkSign compares it with the computed digest
        // using case-sensitive equals.
        return sign.toUpperCase();
    }

    @Override
    public boolean checkSign(CurrencyType currency, String payeaseNo, String currencyAdditional) {
        // The key comes from cached company info chosen by the WECHAT payment type, the currency
        // and currencyAdditional. This object is passed to MD5Sign together with that key and the
        // field name sign.
        PaymentCompanyInfo paymentCompanyInfo = Cache.getCompanyInfo(PaymentType.WECHAT, currency, currencyAdditional);
        String md5 = MD5Sign.countMD5(this, (String) paymentCompanyInfo.getAttributeMap().get("private_key"), "sign");
        return md5.equals(this.getMD5());
    }

    @Override
    public BigDecimal getAmount() {
        return null;
    }

    @Override
    public BigDecimal getPayAmountCNY() {
        // cash_fee is divided by 100 and kept to five decimal places, rounding half up; 12345
        // gives 123.45000.
        return new BigDecimal(cash_fee).divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP);
    }

    @Override
    public BigDecimal getRate(TransactionOrder txn) {
        // rate_value is scaled by 10^8 and kept to six places, half up: "650000000" becomes
        // 6.500000. Non-numeric text throws NumberFormatException.
        return new BigDecimal(this.rate_value).divide(new BigDecimal(100000000), 6, BigDecimal.ROUND_HALF_UP);
    }

}

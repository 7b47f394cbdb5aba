package net.misara.merchant.controller.payment.pay.impl.wechat;

import java.math.BigDecimal;

import lombok.Data;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.PaymentType;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.merchant.common.utils.MD5Sign;
import net.misara.merchant.controller.payment.pay.IRequestPayData;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;

/**
 * Unified-order request. WechatPayment writes every non-null field as an XML element of the same
 * name, and MD5Sign signs them by reflection from another class, so the fields are public and
 * nothing but gateway parameters may be declared here.
 */
@Data
public class WechatRequestData implements IRequestPayData {

    public String appid;
    public String mch_id;
    public String sub_appid;
    public String sub_mch_id;
    public String nonce_str;
    public String sign;
    public String body;
    public String detail;
    public String attach;
    public String out_trade_no;
    public String fee_type;
    public String total_fee;
    public String spbill_create_ip;
    public String notify_url;
    public String trade_type;
    public String openid;
    public String sub_openid;
    public String version;

    /**
     * fee_type is the order currency and total_fee the order amount, which the order already holds
     * in cents; for example 10250.00000 gives "10250".
     */
    public void setCurrencyAndFee(TransactionOrderRedis order) {
        this.fee_type = order.getCurrency();
        this.total_fee = order.getAmount().setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * MD5 sign with the private_key of the WeChat config for this currency and currencyAdditional,
     * the key that also checks the gateway's reply and notifications. The second argument is not
     * used.
     */
    @Override
    public String generateSign(CurrencyType currency, String privateKey, String currencyAdditional) {
        PaymentCompanyInfo paymentCompanyInfo = Cache.getCompanyInfo(PaymentType.WECHAT, currency, currencyAdditional);
        String key = (String) paymentCompanyInfo.getAttributeMap().get("private_key");
        return MD5Sign.countMD5(this, key, SignKeyName());
    }

    @Override
    public String SignKeyName() {
        return "sign";
    }
}

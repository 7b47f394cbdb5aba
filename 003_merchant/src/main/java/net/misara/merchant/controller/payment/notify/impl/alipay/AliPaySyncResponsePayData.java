/*
 * Holds the fields of an Alipay synchronous return and checks them before the order outcome is
 * used. Lombok generates getters and setters for the snake_case fields, which the caller sets from
 * the response. checkData confirms the fields are present, checkSign recomputes the MD5 signature
 * from six of them with the merchant key, and getOrderId and getPayStatus expose the result. Run
 * checkData first, because checkSign and getPayStatus dereference these fields.
 */
package net.misara.merchant.controller.payment.notify.impl.alipay;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.domain.PaymentType;
import net.misara.merchant.controller.payment.notify.ISyncResponsPayData;
import net.misara.merchant.controller.payment.pay.impl.alipay.AlipaySign;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;

import org.apache.commons.lang.StringUtils;

@Data
public class AliPaySyncResponsePayData implements ISyncResponsPayData {

    /**
     * checkSign accepts only this exact, case-sensitive sign_type value.
     */
    private static final String MD5 = "MD5";

    /**
     * 签名方式
     */
    private String sign_type;

    /**
     * 签名
     */
    private String sign;

    /**
     * 交易状态
     */
    private String trade_status;

    /**
     * 交易编号
     */
    private String trade_no;

    /**
     * 商家编号
     */
    private String out_trade_no;

    /**
     * 币种
     */
    private String currency;

    /**
     * 支付金额 - 支付的币种
     */
    private String total_fee;

    /**
     * 支付金额 - 人民币
     */
    private String rmb_fee;

    @Override
    public Boolean checkData() {
        // Every field must be present except the amounts, where one is enough; for example,
        // total_fee null with rmb_fee set still passes.
        if ((sign_type == null) || (sign == null) || (trade_status == null) || (trade_no == null)
                || (out_trade_no == null) || (currency == null) || (total_fee == null && rmb_fee == null)) {
            return false;
        }
        return true;
    }

    @Override
    public Boolean checkSign(String number, String currencyAdditional) {
        String sign = getSign();
        String signType = getSign_type();
        if (StringUtils.isBlank(sign) || StringUtils.isBlank(signType) || !MD5.equals(signType)) {
            return false;
        }
        // The signed set is exactly these six fields, with sign and sign_type left out; an absent
        // amount goes in as a null value.
        Map<String, String> params = new HashMap<String, String>();

        String value_out_trade_no = getOut_trade_no();
        params.put("out_trade_no", value_out_trade_no);

        String value_currency = getCurrency();
        params.put("currency", value_currency);

        String value_total_fee = getTotal_fee();
        params.put("total_fee", value_total_fee);

        String value_rmb_fee = getRmb_fee();
        params.put("rmb_fee", value_rmb_fee);

        String value_trade_status = getTrade_status();
        params.put("trade_status", value_trade_status);

        String value_trade_no = getTrade_no();
        params.put("trade_no", value_trade_no);

        // The key is looked up per currency and currencyAdditional; CurrencyType.valueOf throws
        // when the currency string is not an enum constant name.
        PaymentCompanyInfo paymentCompanyInfo = Cache.getCompanyInfo(PaymentType.ALIPAY,
                CurrencyType.valueOf(value_currency), GatewaySubType.ONLINE, currencyAdditional);
        String secertKey = paymentCompanyInfo.getAccountPassword();

        String ourSign = AlipaySign.generateSign(params, secertKey);
        // The recomputed sign must match the received one exactly, including letter case.
        if (!ourSign.equals(sign)) {
            return false;
        }
        return true;
    }

    @Override
    public String getOrderId() {
        return getOut_trade_no();
    }

    @Override
    public String getPayStatus() {
        // Only TRADE_FINISHED, in any letter case, counts as paid, and every other status maps to
        // failed; a null trade_status throws here.
        return getTrade_status().equalsIgnoreCase("TRADE_FINISHED") ? "paid" : "failed";
    }

}

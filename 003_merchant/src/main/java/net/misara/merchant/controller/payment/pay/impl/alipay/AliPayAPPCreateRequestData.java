package net.misara.merchant.controller.payment.pay.impl.alipay;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import net.misara.common.domain.CurrencyType;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.merchant.controller.payment.pay.IRequestPayData;

/**
 * In-app (mobile.securitypay.pay) request, signed with RSA. The field names are the gateway's
 * parameter names. Its fields are its own, not those of AlipayBaseRequestData: AliPayPayment
 * URL-encodes the fields the class declares itself.
 */
@Data
public class AliPayAPPCreateRequestData implements IRequestPayData {

    private String service;
    private String partner;
    private String _input_charset;
    private String sign_type;
    private String sign;
    private String notify_url;
    private String out_trade_no;
    private String subject;
    private String payment_type;
    private String seller_id;
    private String currency;
    private String total_fee;
    private String rmb_fee;
    private String body;
    private String forex_biz;
    private String product_code;
    private String secondary_merchant_id;
    private String secondary_merchant_name;
    private String secondary_merchant_industry;

    /**
     * Sets currency and the price from the order, whose amounts are in cents. An order priced in
     * CNY sends rmb_fee, any other total_fee; for example 10250 cents gives "102.50".
     */
    public void setCurrencyAndFee(TransactionOrderRedis order) {
        this.currency = order.getCurrency();
        if (order.isShifoushicnm()) {
            this.rmb_fee = AlipayBaseRequestData.fee(new BigDecimal(order.getAmountCNY()));
        } else {
            this.total_fee = AlipayBaseRequestData.fee(order.getAmount());
        }
    }

    /**
     * RSA sign of the parameters with privateKey, the PEM text of our Alipay private key; sign_type
     * picks the digest (see AlipaySign.rsaSign). An unreadable key throws IllegalArgumentException.
     */
    @Override
    public String generateSign(CurrencyType currency, String privateKey, String currencyAdditional) {
        return AlipaySign.rsaSign(toParams(), privateKey, sign_type);
    }

    @Override
    public String SignKeyName() {
        return "sign";
    }

    private Map<String, String> toParams() {
        Map<String, String> params = new HashMap<>();
        params.put("service", service);
        params.put("partner", partner);
        params.put("_input_charset", _input_charset);
        params.put("notify_url", notify_url);
        params.put("out_trade_no", out_trade_no);
        params.put("subject", subject);
        params.put("payment_type", payment_type);
        params.put("seller_id", seller_id);
        params.put("currency", currency);
        params.put("total_fee", total_fee);
        params.put("rmb_fee", rmb_fee);
        params.put("body", body);
        params.put("forex_biz", forex_biz);
        params.put("product_code", product_code);
        params.put("secondary_merchant_id", secondary_merchant_id);
        params.put("secondary_merchant_name", secondary_merchant_name);
        params.put("secondary_merchant_industry", secondary_merchant_industry);
        return params;
    }
}

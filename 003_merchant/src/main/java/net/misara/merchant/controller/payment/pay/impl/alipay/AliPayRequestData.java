package net.misara.merchant.controller.payment.pay.impl.alipay;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import net.misara.common.domain.CurrencyType;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.merchant.controller.payment.pay.IRequestPayData;

/**
 * Desktop web (create_forex_trade) request. The field names are the gateway's parameter names.
 */
@Data
public class AliPayRequestData implements IRequestPayData {

    private String service;
    private String partner;
    private String _input_charset;
    private String sign_type;
    private String sign;
    private String notify_url;
    private String return_url;
    private String subject;
    private String body;
    private String out_trade_no;
    private String currency;
    private String total_fee;
    private String rmb_fee;
    private String supplier;
    private String timeout_rule;
    private String order_gmt_create;
    private String order_valid_time;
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
            this.rmb_fee = new BigDecimal(order.getAmountCNY())
                    .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP).toPlainString();
        } else {
            this.total_fee = order.getAmount()
                    .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP).toPlainString();
        }
    }

    /**
     * MD5 sign of the parameters with the key of the Alipay config whose account number is
     * partner; null when no such config is cached. The second argument is not used.
     */
    @Override
    public String generateSign(CurrencyType currency, String privateKey, String currencyAdditional) {
        String key = AlipaySign.md5Key(currency, partner, currencyAdditional);
        if (key == null) {
            return null;
        }
        return AlipaySign.generateSign(toParams(), key);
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
        params.put("return_url", return_url);
        params.put("subject", subject);
        params.put("body", body);
        params.put("out_trade_no", out_trade_no);
        params.put("currency", currency);
        params.put("total_fee", total_fee);
        params.put("rmb_fee", rmb_fee);
        params.put("supplier", supplier);
        params.put("timeout_rule", timeout_rule);
        params.put("order_gmt_create", order_gmt_create);
        params.put("order_valid_time", order_valid_time);
        params.put("product_code", product_code);
        params.put("secondary_merchant_id", secondary_merchant_id);
        params.put("secondary_merchant_name", secondary_merchant_name);
        params.put("secondary_merchant_industry", secondary_merchant_industry);
        return params;
    }
}

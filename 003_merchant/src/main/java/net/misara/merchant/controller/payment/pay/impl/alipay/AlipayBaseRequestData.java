package net.misara.merchant.controller.payment.pay.impl.alipay;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import net.misara.common.domain.CurrencyType;
import net.misara.merchant.controller.payment.pay.IRequestPayData;

/**
 * The fields and the MD5 signing that the Alipay gateway requests share. The field names are the
 * gateway's parameter names.
 */
@Data
public abstract class AlipayBaseRequestData implements IRequestPayData {

    private String service;
    private String partner;
    private String _input_charset;
    private String sign_type;
    private String sign;
    private String notify_url;
    private String subject;
    private String body;
    private String out_trade_no;
    private String currency;
    private String total_fee;
    private String product_code;

    /**
     * An order amount in cents as the gateway's price text with two decimals; for example 10250
     * gives "102.50".
     */
    static String fee(BigDecimal cents) {
        return cents.divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP).toPlainString();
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

    /** The signed parameters by gateway name; each request adds its own. */
    protected Map<String, String> toParams() {
        Map<String, String> params = new HashMap<>();
        params.put("service", service);
        params.put("partner", partner);
        params.put("_input_charset", _input_charset);
        params.put("notify_url", notify_url);
        params.put("subject", subject);
        params.put("body", body);
        params.put("out_trade_no", out_trade_no);
        params.put("currency", currency);
        params.put("total_fee", total_fee);
        params.put("product_code", product_code);
        return params;
    }
}

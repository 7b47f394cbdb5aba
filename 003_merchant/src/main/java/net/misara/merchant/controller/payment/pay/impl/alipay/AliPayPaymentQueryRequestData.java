package net.misara.merchant.controller.payment.pay.impl.alipay;

import java.util.HashMap;

import lombok.Data;

/**
 * Order query (single_trade_query) request. The field names are the gateway's parameter names.
 */
@Data
public class AliPayPaymentQueryRequestData {

    private String service;
    private String partner;
    private String _input_charset;
    private String out_trade_no;
    private String sign_type;
    private String sign;

    /**
     * The parameters by gateway name, unset ones included with null values. AlipaySign leaves out
     * sign, sign_type and empty values when signing this map.
     */
    public HashMap<String, String> getRequestData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("service", service);
        params.put("partner", partner);
        params.put("_input_charset", _input_charset);
        params.put("out_trade_no", out_trade_no);
        params.put("sign_type", sign_type);
        params.put("sign", sign);
        return params;
    }
}

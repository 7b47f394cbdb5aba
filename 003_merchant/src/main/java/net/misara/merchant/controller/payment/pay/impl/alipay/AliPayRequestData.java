/*
 * Adds three order-timeout parameters to the browser request fields; the inherited generateSign
 * signs whatever toParams returns, so these are signed along with the rest.
 */
package net.misara.merchant.controller.payment.pay.impl.alipay;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Desktop web (create_forex_trade) request. The field names are the gateway's parameter names.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AliPayRequestData extends AlipayWebRequestData {

    private String timeout_rule;
    private String order_gmt_create;
    private String order_valid_time;

    @Override
    protected Map<String, String> toParams() {
        // Starts from the base and browser parameters; unset ones stay null, and AlipaySign leaves
        // them out of the signed text.
        Map<String, String> params = super.toParams();
        params.put("timeout_rule", timeout_rule);
        params.put("order_gmt_create", order_gmt_create);
        params.put("order_valid_time", order_valid_time);
        return params;
    }
}

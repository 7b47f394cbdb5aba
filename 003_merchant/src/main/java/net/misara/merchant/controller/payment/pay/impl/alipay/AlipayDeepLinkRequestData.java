package net.misara.merchant.controller.payment.pay.impl.alipay;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Mobile browser (create_forex_trade_wap) request. The field names are the gateway's parameter
 * names.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AlipayDeepLinkRequestData extends AlipayWebRequestData {

    private String app_pay;

    @Override
    protected Map<String, String> toParams() {
        Map<String, String> params = super.toParams();
        params.put("app_pay", app_pay);
        return params;
    }
}

/*
 * Returns the gateway request data, the stored transaction order and the gateway URL to the
 * caller.
 */
package net.misara.merchant.controller.payment.schema;

import lombok.Data;

import net.misara.common.model.TransactionOrderRedis;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.payment.pay.IRequestPayData;

import org.springframework.stereotype.Component;

@Component
@Data
public class ResponseGateWayData extends ResponseBody {

    private IRequestPayData gatewaydata;

    private TransactionOrderRedis paydata;

    private String gateway_url;

    @Override
    public void setMD5Data(String md5) {

    }

    @Override
    public String SignKeyName() {
        return "";
    }
}

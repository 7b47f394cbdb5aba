/*
 * Holds the reply to a mini-program payment. The client-side payment parameters sit in payment,
 * next to the unified order data and the WeChat unified-order gateway response.
 */
package net.misara.merchant.controller.miniapp.responsebody;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.payment.pay.impl.wechat.WechatUnifiedOrderResponse;
import net.misara.merchant.controller.payment.schema.UnifiedOrderData;

import org.springframework.stereotype.Component;

@Data
@Component
public class CResponseMiniPay extends ResponseBody {

    private MiniPayMent payment;

    private UnifiedOrderData paydata;

    private WechatUnifiedOrderResponse gatewaydata;

    public static class MiniPayMent {
        public String timeStamp;
        public String nonceStr;
        public String packageStr;
        public String signType;
        public String paySign;
    }
}

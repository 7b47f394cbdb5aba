package net.misara.merchant.controller.payment.pay;

import net.misara.common.model.TransactionOrderRedis;

/**
 * Both openid lookups take the endpoint URL and app credentials from the caller.
 */
public interface IWechatPayment {

    String getWechatOpenId(String openIdUrl, String appId, String appSecret);

    String getWechatMiniPayOpenId(String openIdUrl, String appId, String appSecret);

    // 主动查询支付订单
    void queryPaymentOrder(TransactionOrderRedis transactionOrder);

}

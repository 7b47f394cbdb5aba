package net.misara.merchant.controller.payment.pay;

import net.misara.common.model.TransactionOrderRedis;

/**
 * Both openid lookups take the authorisation code and app credentials from the caller; the
 * endpoint URL is configured in the implementation.
 */
public interface IWechatPayment {

    String getWechatOpenId(String code, String appId, String secretKey);

    String getWechatMiniPayOpenId(String code, String appId, String secretKey);

    // 主动查询支付订单
    void queryPaymentOrder(TransactionOrderRedis transactionOrder);

}

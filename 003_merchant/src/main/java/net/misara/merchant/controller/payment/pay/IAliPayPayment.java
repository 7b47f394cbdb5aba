/*
 * Payment channel contract with one operation: querying an order from its TransactionOrderRedis.
 */
package net.misara.merchant.controller.payment.pay;

import net.misara.common.model.TransactionOrderRedis;

public interface IAliPayPayment {

    /**
     * 主动查询支付订单
     * */
    void queryPaymentOrder(TransactionOrderRedis transactionOrder);
}

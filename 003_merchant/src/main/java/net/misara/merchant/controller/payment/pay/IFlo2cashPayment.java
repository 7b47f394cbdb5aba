/*
 * Payment channel contract with one operation: querying a payment order.
 */
package net.misara.merchant.controller.payment.pay;

import net.misara.common.model.TransactionOrderRedis;

public interface IFlo2cashPayment {

    void queryPaymentOrder(TransactionOrderRedis transactionOrder);

}

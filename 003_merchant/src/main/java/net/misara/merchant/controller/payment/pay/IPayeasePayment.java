/*
 * Payment channel contract with one order-query operation; the Spring @Component annotation sits
 * on the interface.
 */
package net.misara.merchant.controller.payment.pay;

import net.misara.common.model.TransactionOrderRedis;

import org.springframework.stereotype.Component;

@Component
public interface IPayeasePayment {

    void queryPaymentOrder(TransactionOrderRedis transactionOrder);

}

package net.misara.merchant.service;

import java.util.List;

import net.misara.common.model.TransactionOrder;

/**
 * Refund add and update both take the refund order together with its related transaction order.
 */
public interface IRefundModule {

    /**
     * add refund order
     * @param order: the refund order
     * @param tranOrder: the related online transaction order
     * @return
     * @throws RuntimeException
     */
    Boolean addRefundOrder(TransactionOrder order, TransactionOrder tranOrder) throws RuntimeException;

    /**
     * orderLocked is passed as a String, not a boolean.
     */
    List<TransactionOrder> getRefundOrders(String orderId, String payeaseNo, String orderLocked);
    /**
     * update refund order
     * @param order: refund order to update
     * @param tranOrder: related transaction order
     * @return
     */
    Boolean updateRefundOrder(TransactionOrder order, TransactionOrder tranOrder);
}

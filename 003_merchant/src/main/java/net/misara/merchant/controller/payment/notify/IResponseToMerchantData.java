/*
 * Setters through which a notifier records success, order id and order status for a merchant.
 */
package net.misara.merchant.controller.payment.notify;

import net.misara.common.domain.TransactionStatus;

/**
 * @Description: 接口
 */
public interface IResponseToMerchantData {
    void setSuccess(boolean success);

    void setCustomerOrderId(String order);

    void setCustomerOrderStatus(TransactionStatus orderStatus);
}

/*
 * Mutable reply sent to a merchant, held in public fields: a result code, an order id, status text
 * and an md5info field.
 */
package net.misara.merchant.controller.payment.notify.impl;

import net.misara.common.domain.TransactionStatus;
import net.misara.merchant.controller.payment.notify.IResponseToMerchantData;

/**
 * @Description: 通知到商户
 */
public class ResponseToMerchantData implements IResponseToMerchantData {
    public String md5info;
    public int code;
    public String orderId;
    public String status;

    private String getSignKeyName() {
        return "md5info";
    }

    @Override
    public void setSuccess(boolean success) {
        // The code is 0 on success and 1 on failure.
        this.code = success ? 0 : 1;
    }

    @Override
    public void setCustomerOrderId(String order) {
        orderId = order;
    }

    @Override
    public void setCustomerOrderStatus(TransactionStatus orderStatus) {
        // Stores the enum's toString text. A null status throws NullPointerException.
        status = orderStatus.toString();
    }
}

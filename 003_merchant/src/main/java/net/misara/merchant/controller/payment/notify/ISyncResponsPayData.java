package net.misara.merchant.controller.payment.notify;

/**
 * @Description: 同步检查
 */
public interface ISyncResponsPayData {

    Boolean checkData();

    /**
     * Verifies a synchronous return's signature with the gateway account password and key.
     */
    Boolean checkSign(String accountPassword, String payeaseKey);

    String getOrderId();

    String getPayStatus();
}

package net.misara.merchant.controller.payment.notify;

/**
 * @Description: 同步检查
 */
public interface ISyncResponsPayData {

    Boolean checkData();

    /**
     * Verifies a synchronous return's signature for the gateway merchant number and the wallet's
     * additional currency.
     */
    Boolean checkSign(String number, String currencyAdditional);

    String getOrderId();

    String getPayStatus();
}

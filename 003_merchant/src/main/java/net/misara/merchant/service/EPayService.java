package net.misara.merchant.service;

/**
 * EPay interface
 */
public interface EPayService {

    /**
     * Returns false when no code was obtained; true when obtained or already processed.
     */
    boolean getDigitalCode(String virtualGoodsOrderId);

    /**
     * Get digital code async
     *
     * @param txnId misara txn_id
     * @param orderId vg id
     */
    void getDigitalCodeAsync(String txnId, String orderId);

}

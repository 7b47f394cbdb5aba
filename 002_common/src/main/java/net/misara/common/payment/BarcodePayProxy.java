/*
 * Declares a barcode payment call that takes business code, order id, amount as a string, subject
 * and auth code, returning a BarcodePayResult.
 */
package net.misara.common.payment;

import net.misara.common.payment.domain.BarcodePayResult;

public interface BarcodePayProxy {
    public BarcodePayResult process(String businessCode,
                                    String orderId,
                                    String amount,
                                    String subject,
                                    String authCode);
}

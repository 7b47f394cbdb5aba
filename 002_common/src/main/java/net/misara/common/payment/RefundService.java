/*
 * Declares a refund call that takes transaction id, BigDecimal amount, refund number and reason,
 * returning a RefundResult.
 */
package net.misara.common.payment;

import java.math.BigDecimal;

import net.misara.common.payment.domain.RefundResult;

public interface RefundService {
    RefundResult refund(String transactionId, BigDecimal refundAmount, String outRefundNo, String reason);
}

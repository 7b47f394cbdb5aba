/*
 * Declares a cancel operation keyed by a merchant id string that returns a CancelResult.
 */
package net.misara.common.payment;

import net.misara.common.payment.domain.CancelResult;

public interface CancelService {
    CancelResult cancel(String mchId);
}

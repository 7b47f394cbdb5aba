/*
 * Serializable record of one failed payment attempt: its time, amount as BigDecimal and failure
 * reason, with Lombok accessors, builder and constructors.
 */
package net.misara.common.service.azupay.models;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FailedPaymentAttempt implements Serializable {

    private String attemptDateTime;
    private BigDecimal attemptAmount;
    private String attemptFailureReason;

}

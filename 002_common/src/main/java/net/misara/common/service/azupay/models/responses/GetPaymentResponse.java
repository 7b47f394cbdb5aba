/*
 * Holds a PaymentRequest together with its PaymentRequestStatus; Lombok supplies accessors,
 * equals, hashCode, toString, a builder and both constructors.
 */
package net.misara.common.service.azupay.models.responses;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.misara.common.service.azupay.models.PaymentRequest;
import net.misara.common.service.azupay.models.PaymentRequestStatus;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class GetPaymentResponse implements Serializable {
    private PaymentRequest PaymentRequest;
    /**
     * Left null if the builder never sets it, since no default is declared.
     */
    private PaymentRequestStatus PaymentRequestStatus;
}

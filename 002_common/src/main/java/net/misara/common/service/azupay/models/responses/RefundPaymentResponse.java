/*
 * Bundles a PaymentRequest and its PaymentRequestStatus into a serializable Lombok data object
 * with builder, accessors and value-based equality.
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
public class RefundPaymentResponse implements Serializable {
    private PaymentRequest PaymentRequest;
    /**
     * toString prints this status alongside the request, using each field's own toString.
     */
    private PaymentRequestStatus PaymentRequestStatus;
}

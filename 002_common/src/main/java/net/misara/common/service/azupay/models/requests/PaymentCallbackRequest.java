/*
 * Pairs a PaymentRequest with its PaymentRequestStatus in a serializable Lombok data object whose
 * equals and hashCode compare both fields.
 */
package net.misara.common.service.azupay.models.requests;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.misara.common.service.azupay.models.PaymentRequest;
import net.misara.common.service.azupay.models.PaymentRequestStatus;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PaymentCallbackRequest implements Serializable {
    private PaymentRequest PaymentRequest;
    /**
     * The builder method keeps this field's capitalised name, PaymentRequestStatus(...), while the
     * getter is getPaymentRequestStatus.
     */
    private PaymentRequestStatus PaymentRequestStatus;
}

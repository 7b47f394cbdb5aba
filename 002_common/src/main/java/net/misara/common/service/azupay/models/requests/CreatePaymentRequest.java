/*
 * Wraps one PaymentRequest in a serializable Lombok data object, built by builder, no-argument
 * constructor plus setter, or all-arguments constructor.
 */
package net.misara.common.service.azupay.models.requests;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.misara.common.service.azupay.models.PaymentRequest;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreatePaymentRequest implements Serializable {
    /**
     * Lombok names the builder method after this field, giving builder().PaymentRequest(r).
     */
    private PaymentRequest PaymentRequest;
}

/*
 * Holds a payment request as a mutable, serializable value whose getters, setters, builder, both
 * constructors and field-based equals and hashCode are generated by Lombok.
 */
package net.misara.common.service.azupay.models;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
public class PaymentRequest implements Serializable {
    private String payID;
    private String payIDSuffix;
    private String clientId;
    private String clientBranch;
    private String clientTransactionId;
    private Boolean multiPayment;
    private BigDecimal paymentAmount;
    private String paymentDescription;
    private String payerNotificationEmail;
    private String payerNotificationMobile;
    private String paymentExpiryDatetime;
    
    /**
     * Java serialization of a request succeeds only if this nested value is null or itself
     * serializable.
     */
    private PaymentNotification paymentNotification;
}

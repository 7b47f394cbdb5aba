/*
 * Mutable Serializable data holder for a payment request's status, with no logic of its own:
 * Lombok generates getters, setters, equals, hashCode, toString, a builder and both an empty and
 * an all-fields constructor, so instances can be built fluently or filled field by field.
 */
package net.misara.common.service.azupay.models;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class PaymentRequestStatus implements Serializable {

    private String paymentRequestId;

    private String parentPaymentRequestId;

    private String status;

    private RefundInformation refundInformation;

    /**
     * Date-times are held as raw strings; nothing here parses or validates them.
     */
    private String createdDateTime;

    private String completedDatetime;

    private String returnCreatedDateTime;

    private String returnInitiator;

    private BigDecimal amountReceived;

    private String failureReason;

    private String payerPaymentDescription;

    private PayerInformation payerInformation;

    private List<FailedPaymentAttempt> failedPaymentAttempts;
}

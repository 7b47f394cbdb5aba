/*
 * Serializable record of one payment's lifecycle. It keeps three identifiers plus the raw request
 * and response text for creation, the incoming notification and the refund, each next to its
 * timestamp. Lombok supplies accessors, equality and a string form over all fourteen fields, and
 * an empty and a named-parameter constructor, but no builder.
 */
package net.misara.common.model;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "transactionId", "paymentRequestId", "payId",
    "createPaymentRequest", "createPaymentResponse", "paymentNotificationRequest", "notifiedOn",
    "refundPaymentRequest", "refundPaymentResponse", "refundPaymentResult", "refundInitiatedOn", "refundCompletedOn",
    "createdOn"})))
@NoArgsConstructor
public class AzupayPaymentDO implements Serializable {

    private int id;
    // transactionId, paymentRequestId and payId are stored independently, and nothing here
    // enforces a link between them.
    private String transactionId;
    private String paymentRequestId;
    private String payId;
    private String createPaymentRequest;
    private String createPaymentResponse;
    private String paymentNotificationRequest;
    private String notifiedOn;
    private String refundPaymentRequest;
    private String refundPaymentResponse;
    private String refundPaymentResult;
    private String refundInitiatedOn;
    private String refundCompletedOn;
    private String createdOn;

}

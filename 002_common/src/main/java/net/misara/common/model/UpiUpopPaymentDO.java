/*
 * Records one payment's request, generated HTML and response, then its notification, refund and
 * refund notification, each with a text timestamp.
 */
package net.misara.common.model;

import java.io.Serializable;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-arguments constructor takes the fourteen fields in declaration order, so reordering them
 * changes its parameters.
 */
@AllArgsConstructor
@Data
@NoArgsConstructor
public class UpiUpopPaymentDO implements Serializable {
    private int id;
    private String transactionId;
    private String queryId;
    private String createPaymentRequest;
    private String createPaymentHtml;
    private String createPaymentResponse;
    private String createdOn;
    private String notificationRequest;
    private String notifiedOn;
    private String refundRequest;
    private String refundResponse;
    private String refundedOn;
    private String refundNotificationRequest;
    private String refundNotifiedOn;
}

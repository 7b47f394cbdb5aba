/*
 * Serializable Lombok data holder recording one CoinPayments transaction: the raw creation request
 * and response, the payment notification, and who sent it.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CoinPaymentsPaymentDO implements Serializable {

    private int id;

    private String transactionId;

    private String coinPaymentsTransactionId;

    private String qrCodeUrl;

    private String address;

    private String createTransactionRequest;

    private String createTransactionResponse;

    private String paymentNotificationRequest;

    private String notifiedBy;

    /**
     * Timestamps are plain strings, and no format is enforced here.
     */
    private String notifiedOn;

    private String createdOn;

}

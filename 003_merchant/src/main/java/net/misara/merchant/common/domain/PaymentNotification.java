package net.misara.merchant.common.domain;

import lombok.Data;

/**
 * Payment result posted (as form fields) to the invoice notify endpoint.
 */
@Data
public class PaymentNotification {

    private String order_id;
    private String status;
    private String currency;
    private String amount;
    private String payment_method;
    private String signature;
    private String pay_time;

}

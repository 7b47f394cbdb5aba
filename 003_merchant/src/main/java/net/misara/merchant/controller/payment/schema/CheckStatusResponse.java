/*
 * A ResponseBody carrying one order's stored details and status; Lombok generates the accessors,
 * and equals and hashCode compare only the fields declared here.
 */
package net.misara.merchant.controller.payment.schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.misara.merchant.controller.ResponseBody;

/**
 * Order status as answered by /queryOrder. Amounts are text with two decimals; status is "paid",
 * "pending" or "failed".
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class CheckStatusResponse extends ResponseBody {

    private String orderId;
    private String nonce;
    private String type;
    private String createDate;
    private String modifyDate;
    private String paymentMethod;
    /**
     * Every amount field is the two-decimal text described above rather than a number, so
     * arithmetic on it needs parsing first.
     */
    private String amount;
    private String amountCNY;
    private String payAmount;
    private String payAmountCNY;
    private String productType;
    private String currency;
    private String accountCode;
    private String payerId;
    /**
     * organisationId and gateway are the only numeric fields; all the others are text.
     */
    private Integer organisationId;
    private String userId;
    private Integer gateway;
    private String merchantReference;
    private String ip;
    private String productName;
    private String returnUrl;
    private String callbackUrl;
    private String presentQr;
    private String status;
    private String signature;
    private String rate;
}

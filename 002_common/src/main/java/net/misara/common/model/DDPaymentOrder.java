/*
 * Holds one payment order's identifiers, amount, currency, gateway references, status and payment
 * link as a serializable record; Lombok generates accessors, equals, hashCode, toString, a builder
 * and both constructors.
 */
package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DDPaymentOrder implements Serializable {

    private Integer id;

    private String created;
    private String updated;
    private String gateway;

    private String customerOrderId;

    /**
     * BigDecimal keeps the amount exact, avoiding binary floating-point rounding.
     */
    private BigDecimal payAmount;
    private String currency;
    private String callbackUrl;
    private String bankAccountName;

    private String transactionType;
    private String status;

    private String systemOrderId;
    private String gatewayOrderId;
    private String gatewayReference;

    private String payType;
    private String payUrl;


}

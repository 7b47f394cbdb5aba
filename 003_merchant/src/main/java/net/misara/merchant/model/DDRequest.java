package net.misara.merchant.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A direct debit payment request, stored in d_dd_payment_order.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DDRequest implements Serializable {
    Integer id;
    //gateway name
    String gateway;
    //customer order id
    String customerOrderId;
    //gateway vendor order id
    String gatewayOrderId;
    //customer pays amount
    BigDecimal payAmount;
    //customer pays currency
    String currency;
    //the url notified when the order changes
    String callbackUrl;
    String bankAccountName;
    String bankAccountNumber;
    String transactionType;
}

package net.misara.merchant.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates public accessors, equals/hashCode, toString and a builder. Fields are
 * package-private, so other classes use the generated getters and setters.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DDResponse implements Serializable {

    Integer id;
    //customer order id
    String customerOrderId;
    //payment system order id
    String systemOrderId;
    //gateway vendor order id
    String gatewayOrderId;
    //gateway vendor reference
    String gatewayReference;
    //gateway name
    String gateway;
    //payment type
    String payType;
    //customer pays amount
    BigDecimal payAmount;
    //customer pays currency
    String currency;
    //current order status
    String status;
    //the url for customer to pay with
    String payUrl;
}

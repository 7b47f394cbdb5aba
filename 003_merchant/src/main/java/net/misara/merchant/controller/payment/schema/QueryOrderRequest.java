/*
 * A request body that identifies one order by its id, with Lombok-generated accessors.
 */
package net.misara.merchant.controller.payment.schema;

import lombok.Data;

@Data
public class QueryOrderRequest {

    private String orderId;
}

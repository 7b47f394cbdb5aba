/*
 * A request body that names one order by its id, with Lombok-generated accessors.
 */
package net.misara.merchant.controller.payment.schema;

import lombok.Data;

@Data
public class CheckResRequest {

    private String orderId;
}

/*
 * A ResponseBody carrying one order id; equals and hashCode ignore the inherited fields.
 */
package net.misara.merchant.controller.payment.schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.misara.merchant.controller.ResponseBody;

@Data
@EqualsAndHashCode(callSuper = false)
public class BarcodeResponse extends ResponseBody {

    private String orderId;
}

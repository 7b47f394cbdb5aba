/*
 * Request body that checkData accepts only when user_id and signature are present and the invoice
 * is named by exactly one identifier; Lombok generates accessors and Spring registers it as a
 * component.
 */
package net.misara.merchant.controller.payment.invoice.Request;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

import org.springframework.stereotype.Component;

@Data
@Component
public class CRequestRefundInvoice extends RequestBody {
    public String user_id;
    public String invoice_id;
    public String customer_order_id;
    public String signature;
    public String reference;

    @Override
    public boolean checkData() {
        if (user_id == null || signature == null) {
            return false;
        }
        // Exactly one of invoice_id and customer_order_id must be non-null, so both null or both
        // set return false; reference is never checked.
        if (invoice_id == null && customer_order_id == null) {
            return false;
        }else if (invoice_id != null && customer_order_id != null) {
            return false;
        }
        return true;
    }
}

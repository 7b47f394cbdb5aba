/*
 * Holds the fields of an invoice-cancel request and checks them in checkData before they are used.
 */
package net.misara.merchant.controller.payment.invoice.Request;

import lombok.Data;

import net.misara.merchant.controller.RequestBody;

import org.springframework.stereotype.Component;

@Data
@Component
public class CRequestCancelInvoice extends RequestBody {

  public String user_id;

  public String invoice_id;

  public String customer_order_id;

  public String signature;

  public boolean checkData() {
    if (user_id == null || signature == null) {
      return false;
    }
    // Exactly one identifier must be given: both null fails here and both set fails below, so the
    // invoice is named without ambiguity.
    if (invoice_id == null && customer_order_id == null) {
      return false;
    }
    if (invoice_id != null && customer_order_id != null) {
      return false;
    }
    return true;
  }

}

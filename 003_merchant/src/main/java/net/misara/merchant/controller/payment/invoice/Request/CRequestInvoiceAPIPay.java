package net.misara.merchant.controller.payment.invoice.Request;

import lombok.Data;

import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

@Data
public class CRequestInvoiceAPIPay extends RequestBody {

  public String invoice_id;

  public String payment_method;

  /**
   * Both fields are required; their length and the payment method's name are checked by the
   * caller.
   */
  @Override
  public boolean checkData() {
    if (StringUtils.isBlank(invoice_id) || StringUtils.isBlank(payment_method)) {
      return false;
    }
    return true;
  }

}

/*
 * Holds an invoice-modify request: checkData requires only user_id, wallet_id and signature,
 * leaving invoice_id and amount unchecked, and fixData fills defaults for unset optional fields.
 */
package net.misara.merchant.controller.payment.invoice.Request;

import java.math.BigDecimal;

import lombok.Data;

import net.misara.merchant.controller.RequestBody;

import org.springframework.stereotype.Component;

@Data
@Component
public class CRequestModifyInvoice extends RequestBody {

  public String user_id;

  public String wallet_id;

  public String invoice_id;

  public BigDecimal amount;

  public String product_name;

  public Integer period_time;

  public Integer max_open_count;

  public Integer app;

  public String customer_order_id;

  public String customer_reference;

  public Boolean qrcode;

  public String signature;

  public boolean checkData() {

    if (user_id == null) {
      return false;
    }
    if (wallet_id == null) {
      return false;
    }

    if (signature == null) {
      return false;
    }
    return true;
  }

  /**
   * Only app, period_time, max_open_count and qrcode get defaults; every other null field stays
   * null.
   */
  public void fixData() {
    if (app == null)
      app = 0;
    if (period_time == null)
      period_time = 604800; // seven days

    // The default open count here is 10, not the 9999 used by the create request.
    if (max_open_count == null)
      max_open_count = 10;
    if (qrcode == null)
      qrcode = false;
  }
}

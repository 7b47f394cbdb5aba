/*
 * Holds an invoice-create request: checkData rejects it when a required field is missing or the
 * amount has more than two decimals, and fixData fills defaults for unset optional fields.
 */
package net.misara.merchant.controller.payment.invoice.Request;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lombok.Data;

import net.misara.merchant.controller.RequestBody;

import org.springframework.stereotype.Component;

@Data
@Component
public class CRequestCreateInvoice extends RequestBody {

  public String user_id;

  public String wallet_id;

  public BigDecimal amount;

  public String product_name;

  public Integer period_time;

  public Integer max_open_count;

  public Integer app;

  public String customer_order_id;

  public String customer_reference;

  public String return_url;

  public String notify_url;

  public Boolean qrcode;

  public String signature;

  public String pay_currency;

  public boolean checkData() {

    if (user_id == null) {
      return false;
    }
    // Amount is checked for null before the scale test below, which would throw on null.
    if (amount == null) {
      return false;
    }
    if (wallet_id == null) {
      return false;
    }
    // Rounding to two places changes the value only when finer digits exist: 10.50 passes because
    // compareTo ignores scale, while 10.505 becomes 10.51 and fails.
    if (amount.setScale(2, RoundingMode.HALF_UP).compareTo(amount) != 0) {
      return false;
    }
    if (signature == null) {
      return false;
    }
    return true;
  }

  public void fixData() {
    if (app == null)
      app = 0;
    if (period_time == null)
      period_time = 604800; // seven days
    if (max_open_count == null)
      max_open_count = 9999;
    if (qrcode == null)
      qrcode = false;
  }
}

/*
 * Lombok data holder for one margin entry, keyed by merchant, payment method and currency pair,
 * with a decimal margin and customer-FX flag.
 */
package net.misara.merchant.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Margin {

    Integer id;
    Integer merchant_id;

    String payment_method;
    String merchant_ccy;
    String customer_ccy;

    BigDecimal margin;
    Boolean is_apply_to_customer_fx;
}

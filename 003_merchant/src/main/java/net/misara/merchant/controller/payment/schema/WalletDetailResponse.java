/*
 * A ResponseBody naming a currency and a payment method as text; equality ignores the inherited
 * fields.
 */
package net.misara.merchant.controller.payment.schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.misara.merchant.controller.ResponseBody;

@Data
@EqualsAndHashCode(callSuper = false)
public class WalletDetailResponse extends ResponseBody {

    private String currency;
    private String paymentMethod;
}
